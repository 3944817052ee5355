/*
 * Counts how often each word occurs in spark-sql.txt and prints the RDD lineage, the ten most
 * frequent words and the ten least frequent words. The counts RDD is persisted, so the lineage
 * print and both sorts reuse the reduced pairs instead of rerunning reduceByKey.
 */
package org.garlanix.dep810.spark.rdd

import org.apache.spark.storage.StorageLevel
import org.apache.spark.{SparkConf, SparkContext}
import org.log4s._

object WordCount {

  val appName = "WordCountApp"

  private[this] val logger = getLogger("org.garlanix.dep810.spark.rdd.WordCount")

  def main(args: Array[String]) {
    logger.info(s"Starting $appName job")

    val dataFile = "spark-sql.txt"

    val spark = new SparkContext(conf)
    // Splitting on a single space turns runs of spaces into empty-string tokens, and these are
    // counted as a word.
    val words = spark.textFile(dataFile).flatMap(line => line.split(" "))

    val counts = words.map(word => (word, 1))
      .reduceByKey(_ + _)
      .persist(StorageLevel.MEMORY_AND_DISK)

    println("+++++++++++++++++++++++++++++++++++++++++++++")
    println(counts.toDebugString)
    println("+++++++++++++++++++++++++++++++++++++++++++++")

    val top10Words = counts.sortBy(_._2, ascending = false)
      .map { case (word, count) => s"$word: $count" }
      .take(10)
      .mkString(", ")
    println("+++++++++++++++++++++++++++++++++++++++++++++")
    println(top10Words)
    println("+++++++++++++++++++++++++++++++++++++++++++++")

    // After the swap, each pair has the form (count, word), so sortByKey orders the pairs by
    // ascending count.
    val bottom10Words = counts.map(_.swap)
      .sortByKey()
      .map { case (count, word) => s"$word: $count" }
      .take(10)
      .mkString(", ")
    println("+++++++++++++++++++++++++++++++++++++++++++++")
    println(bottom10Words)
    println("+++++++++++++++++++++++++++++++++++++++++++++")
  }

  private def conf: SparkConf = {
    // A spark.master already set, such as one given with -D, is kept; new SparkConf() loads
    // spark.* system properties.
    if (System.getProperty("spark.master") == null) {
      System.setProperty("spark.master", master)
    }
    new SparkConf()
      .setAppName(appName)
  }

  /**
   * The SPARK_MASTER environment variable wins over the local[4] default, which runs with four
   * threads.
   */
  private def master: String = sys.env.getOrElse("SPARK_MASTER", "local[4]")

}
