/*
 * Runs a local Spark job over iris.data in two ways. First it counts, with plain RDD filters, the
 * lines that mention each of three species. Then it reads the same file as a DataFrame through the
 * spark-csv data source, using a fixed five-column schema, and prints ten rows and the schema. The
 * context is stopped at the end.
 */
package org.garlanix.dep810.spark.rdd

import org.apache.log4j.{Level, LogManager}
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.{SparkConf, SparkContext}
import org.log4s.getLogger

object MinimalSparkApp {

  val appName = "MinimalSparkApp"

  private[this] val logger = getLogger(s"org.garlanix.dep810.spark.rdd.$appName")

  def main(args: Array[String]) {
    // Turning off the com and org loggers also silences every logger below them, such as
    // org.apache.spark, so only this app's messages remain.
    LogManager.getLogger("com").setLevel(Level.OFF)
    LogManager.getLogger("org").setLevel(Level.OFF)
    // org.garlanix is a child of the org logger switched off above; its own level keeps this app's INFO
    // messages visible.
    LogManager.getLogger("org.garlanix").setLevel(Level.INFO)
    logger.info(s"Starting $appName job")

    val dataFile = "iris.data"

    val conf = new SparkConf()
      .setAppName(appName)
      .setMaster("local[4]")

    val spark = new SparkContext(conf)
    val sql = new SQLContext(spark)

    val irisLines = spark.textFile(dataFile)
    // A line counts toward a species when it contains the name anywhere as a substring; a line
    // ending "Iris-virginica" adds one to numSpecies3 only.
    val (species1, species2, species3) = ("Iris-setosa", "Iris-versicolor", "Iris-virginica")
    // irisLines is not cached, so each of these three counts reads the file again.
    val numSpecies1 = irisLines.filter(line => line.contains(species1)).count()
    val numSpecies2 = irisLines.filter(line => line.contains(species2)).count()
    val numSpecies3 = irisLines.filter(line => line.contains(species3)).count()
    logger.info(s"Lines with $species1: $numSpecies1")
    logger.info(s"Lines with $species2: $numSpecies2")
    logger.info(s"Lines with $species3: $numSpecies3")

    val irisFields = "sepalLength,sepalWidth,petalLength,petalWidth"
      .split(",")
      .map(fieldName => StructField(fieldName, DoubleType, nullable = false))
    // Columns bind to CSV fields by position, so the four measurements must stay in file order,
    // with species last.
    val irisSchema = StructType(irisFields ++ Seq(StructField("species", StringType, nullable = false)))

    val irisData = sql.read.format("com.databricks.spark.csv")
      .option("sep", ",")
      .schema(irisSchema)
      .load(dataFile)
    irisData.show(10)
    irisData.printSchema()

    // Nothing can run on spark or sql after this point.
    spark.stop()
    logger.info(s"$appName job stopped")
  }
}
