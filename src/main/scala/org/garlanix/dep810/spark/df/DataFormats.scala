/*
 * Reads posts, users and comments from JSON, Parquet and CSV files into Spark DataFrames, binds
 * them to typed Datasets of the case classes below, and prints schemas and a few aggregates. main
 * builds its SparkContext from conf, then does every read through one SQLContext whose implicits
 * supply the encoders for those case classes.
 */
package org.garlanix.dep810.spark.df

import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.functions._

object DataFormats {
  val appName = "DataFormats"
  private[this] val logger = org.log4s.getLogger("org.garlanix.dep810.spark.df.DataFormats")

  def main(args: Array[String]) {
    logger.info(s"Starting $appName job")
    val spark = new SparkContext(conf)
    val sqlContext = new SQLContext(spark)

    import sqlContext.implicits._

    //a simple JSON file
    val postsDF = sqlContext.read.json("stackoverflow/Posts.json")
    // Groups posts by owner, then shows each owner's post count and total views.
    postsDF.groupBy($"ownerUserId").agg($"ownerUserId", count("id"), sum("viewCount")).show()
    val postsDS = postsDF.as[Post]
    postsDS.printSchema()
    //counting comments in the typesafe way
    val commentCount = postsDS.map(post => post.commentCount).reduce(_ + _)
    println("commentCount: " + commentCount)

    //also JSON but with schema translation
    val postsSmallDS = sqlContext.read.json("stackoverflow/Posts.json")
      .select($"id".as("postId").cast("int"), $"title", $"ownerUserId".as("userId").cast("int"))
      .as[PostSmall]
    postsSmallDS.printSchema()

    //a parquet file
    val usersDS = sqlContext.read.parquet("stackoverflow/users.parquet").as[User]
    usersDS.printSchema()

    //a CSV file
    val commentsDS = sqlContext.read.format("com.databricks.spark.csv")
      .option("header", "true")
      .option("inferSchema", "true")
      .load("stackoverflow/Comments.csv").as[Comment]
    commentsDS.printSchema()

    // joining Dataset API
    postsDS.as("posts").joinWith(usersDS.as("users"), $"posts.ownerUserId" === $"users.id").show()
  }

  private def conf = {
    // Sets the master only when no system property gives one. This must happen before new
    // SparkConf(), which reads spark.* system properties when it is built.
    if (System.getProperty("spark.master") == null) {
      System.setProperty("spark.master", master)
    }

    new SparkConf().setAppName(appName)
  }

  private def master = sys.env.getOrElse("SPARK_MASTER", "local[*]")
}

case class User(
   id: Int,
   displayName : String,
   location : String,
   reputation: Int,
   views: Int,
   upVotes: Int,
   downVotes: Int,
   accountId: Int,
   creationDate: String,
   lastAccessDate: String)

case class Post(
   id: Long,
   title: String,
   score: Long,
   viewCount: Long,
   answerCount: Long,
   commentCount: Long,
   ownerUserId: Long,
   lastEditorUserId: Long,
   acceptedAnswerId: Long,
   creationDate: String,
   lastEditDate: String,
   lastActivityDate: String
   )
case class PostSmall(postId: Int, title: String, userId: Int)

case class Comment(id: Int, postId: Int, score: Int, creationDate: String, userId: Int)
