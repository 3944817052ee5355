/*
 * Runs a local Spark job that shows 1 to 10 as a Dataset, then prints each number's 1-to-n range
 * from an RDD, first as lists, then flattened.
 */
package org.garlanix.dep810.spark.rdd

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.SQLContext

object Minimal {
  def main(args: Array[String]) {
    val conf = new SparkConf()
      .setAppName("Spark Application")
      .setMaster("local[4]")

    val spark = new SparkContext(conf)
    val sql = new SQLContext(spark)

    import sql.implicits._
    (1 to 10).toDS().show()

    val rdd = spark.parallelize(1 to 10)

    // Prints ten lists, List(1) through List(1, ..., 10); with four local threads, the order
    // across partitions can vary.
    rdd.map(x => (1 to x).toList).foreach(println)
    // flatMap flattens the lists: 1+2+...+10 = 55 single numbers, versus ten lists printed above.
    rdd.flatMap(x => (1 to x).toList).foreach(println)

    spark.stop()
  }
}
