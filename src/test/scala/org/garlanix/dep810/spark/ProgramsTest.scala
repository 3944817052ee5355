/*
 * Runs each Spark example's main with Console.out captured, splits the printed text into lines and
 * checks selected lines with JUnit asserts. Every test goes through run, passing stopsItself when
 * its main stops its own SparkContext. Otherwise run stops the context so the next test can create
 * one. The species-count test also attaches a log4j appender, because those counts are logged
 * rather than printed.
 */
package org.garlanix.dep810.spark

import java.io.{ByteArrayOutputStream, StringWriter}

import org.apache.log4j.{LogManager, PatternLayout, WriterAppender}
import org.apache.spark.SparkContext
import org.junit.Assert._
import org.junit.Test

/** Runs each program's main on the data files shipped at the project root and checks what it prints. */
class ProgramsTest {

  /**
   * Returns what main prints, from the driver and from the executor threads, which inherit the
   * captured Console.out as the SparkContext that main creates starts them. A main that leaves its
   * SparkContext running has it stopped here, so that the next test can make one.
   */
  private def run(main: => Unit, stopsItself: Boolean = false): Array[String] = {
    val out = new ByteArrayOutputStream
    // The finally stops the context even when main throws.
    try Console.withOut(out)(main) finally if (!stopsItself) SparkContext.getOrCreate().stop()
    // Empty output still yields one element, an empty string.
    out.toString.split("\n")
  }

  @Test def minimalPrintsTheDatasetTheListsAndTheFlattenedNumbers(): Unit = {
    val lines = run(rdd.Minimal.main(Array()), stopsItself = true)
    // The %5d format right-aligns each number in five columns, e.g. 3 becomes "|    3|", which is
    // the row shape the regex picks out.
    assertEquals((1 to 10).map(n => f"|$n%5d|"), lines.filter(_.matches("""\|\s*\d+\|""")).toSeq)
    // Sorting by length puts the lists in n order whatever the print order, since List(1) has 7
    // characters and List(1, 2) has 10.
    assertEquals((1 to 10).map(n => (1 to n).toList.toString), lines.filter(_.startsWith("List(")).sortBy(_.length).toSeq)
    // Both sides are sorted, so the 55 numbers (1+2+…+10) may print in any order.
    assertEquals((1 to 10).flatMap(1 to _).sorted, lines.filter(_.matches("""\d+""")).map(_.toInt).toSeq.sorted)
  }

  @Test def minimalSparkAppLogsTheSpeciesCountsAndShowsColumnsByTheirNames(): Unit = {
    val log = new StringWriter
    // The %m%n layout writes bare messages, so consecutive log lines can be matched as one string.
    LogManager.getLogger("org.garlanix").addAppender(new WriterAppender(new PatternLayout("%m%n"), log))
    val lines = run(rdd.MinimalSparkApp.main(Array()), stopsItself = true)
    assertTrue(log.toString.contains("Lines with Iris-setosa: 5\nLines with Iris-versicolor: 4\nLines with Iris-virginica: 3\n"))
    val header = lines.indexOf("|sepalLength|sepalWidth|petalLength|petalWidth|        species|")
    // header + 2 skips the dashed separator line that follows the header.
    assertEquals("|        5.1|       3.5|        1.4|       0.2|    Iris-setosa|", lines(header + 2))
  }

  @Test def wordCountPrintsTheMostFrequentAndTheRarestWords(): Unit = {
    val lines = run(rdd.WordCount.main(Array()))
    assertTrue(lines.exists(_.startsWith("(2) ShuffledRDD")))
    // This fails with a MatchError unless exactly two lines contain ": ".
    val Array(top, rarest) = lines.filter(_.contains(": "))
    assertTrue(top, top.startsWith("a: 6, Spark: 5, SQL: 4, "))
    assertEquals(10, rarest.split(", ").count(_.endsWith(": 1")))
  }

  @Test def rddDataFormatsParsesUsersAndWellFormedPostsAndJoinsThem(): Unit = {
    val lines = run(rdd.DataFormats.main(Array()))
    assertEquals(Seq("Ana", "Ben", "Chen"), lines.filter(_.startsWith("User(")).map(_.split(",")(1)).toSeq)
    // drop(5) strips "Post(" and leaves the id field.
    assertEquals(Set("10", "11", "12", "13"), lines.filter(_.startsWith("Post(")).map(_.split(",")(0).drop(5)).toSet)
    assertTrue(lines.contains("upVotesSum: 165.0"))
    val joined = """\((\d+),\(Post\((\d+),.*User\((\d+),.*""".r
    assertEquals(Set(("1", "10", "1"), ("2", "11", "2"), ("3", "12", "3")),
      lines.collect { case joined(key, post, user) => (key, post, user) }.toSet)
  }

  @Test def dfDataFormatsGroupsSumsAndJoinsPostsWithUsers(): Unit = {
    val lines = run(df.DataFormats.main(Array()))
    assertTrue(Seq(
      "|          1|          1|        2|           260|",
      "|          3|          3|        1|           130|",
      "|          2|          2|        1|            90|").forall(lines.contains))
    assertTrue(lines.contains("commentCount: 10"))
    val joined = """\|\{(\d+), .*\|\{(\d+), .*""".r
    assertEquals(Seq(("21", "1"), ("23", "2"), ("25", "1"), ("27", "3")),
      lines.collect { case joined(acceptedAnswer, user) => (acceptedAnswer, user) }.toSeq.sorted)
  }
}
