/*
 * Runs a Spark job that reads users from JSON lines and posts from comma-split CSV lines, prints
 * samples, sums the up-votes of users with more than 100 views, and joins posts to users on owner
 * id. conf must run before the SparkContext is built, since it fills spark.master from
 * SPARK_MASTER or local[*].
 */
package org.garlanix.dep810.spark.rdd

import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.json4s.DefaultFormats
import org.json4s.native.JsonMethods._
import org.log4s._

object DataFormats {
  val appName = "DataFormats"

  private[this] val logger = getLogger("org.garlanix.dep810.spark.rdd.DataFormats")

  def main(args: Array[String]) {
    logger.info(s"Starting $appName job")

    val spark = new SparkContext(conf)

    //
    // JSON dataset
    //
    implicit def formats = DefaultFormats

    // Each line must be one whole JSON object; a line that fails to parse or extract throws once
    // an action runs.
    val users = spark.textFile("stackoverflow/Users.json")
      .map(parse(_).extract[User]) // JSON parsing

    println()
    users.take(10).foreach(println)
    println()

    //
    // CSV dataset
    //
    val posts = spark.textFile("stackoverflow/Posts_short.csv")
      .map(_.split(",")) // CSV parsing
      .map { case Array(id, title, score, viewCount, answerCount, commentCount, ownerUserId, lastEditorUserId,
      acceptedAnswerId, creationDate, lastEditDate, lastActivityDate)
      =>
        // toInt throws on an empty or non-numeric field, and a comma inside a title shifts the
        // fields.
        Post(id.toInt, title, score.toInt, viewCount.toInt, answerCount.toInt, commentCount.toInt,
          ownerUserId.toInt, lastEditorUserId.toInt, acceptedAnswerId.toInt, creationDate, lastEditDate, lastActivityDate)
    // rows without exactly 12 fields are dropped by the filter below
    case _ => null
    }
      .filter(post => post != null)

    // posts is not cached, so each action re-reads and re-parses the CSV.
    posts.foreach(println)
    posts.map(_.ownerUserId).distinct.foreach(println)

    // sum gives a Double: up-votes 3 and 5 print 8.0, and no match gives 0.0.
    val upVotesSum = users.filter(_.views > 100).map(_.upVotes).sum()
    println(s"upVotesSum: $upVotesSum")

    val mappedPosts = posts.map(post => (post.ownerUserId, post))
    val mappedUsers = users.map(user => (user.id, user))

    // An inner join, so posts whose owner has no user are left out; each row is (id, (Post,
    // User)).
    mappedPosts.join(mappedUsers).foreach(println)
  }

  private def conf: SparkConf = {
    // An explicit spark.master property is kept; the env value only fills a missing one.
    if (System.getProperty("spark.master") == null) System.setProperty("spark.master", master)

    new SparkConf()
      .setAppName(appName)
  }

  private def master: String = sys.env.getOrElse("SPARK_MASTER", "local[*]")

}

case class User(id: Int,
                displayName: String,
                location: String,
                reputation: Int,
                views: Int,
                upVotes: Int,
                downVotes: Int,
                accountId: Int,
                creationDate: String,
                lastAccessDate: String
               )

case class Post(id: Int,
                title: String,
                score: Int,
                viewCount: Int,
                answerCount: Int,
                commentCount: Int,
                ownerUserId: Int,
                lastEditorUserId: Int,
                acceptedAnswerId: Int,
                creationDate: String,
                lastEditDate: String,
                lastActivityDate: String
               )
