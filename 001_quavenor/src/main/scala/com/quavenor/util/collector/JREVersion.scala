package com.quavenor.util.collector

/**
 * A Java runtime version as written ("1.8.0_292", "1.8.0.292.10", "17.0.2+8"). Two versions are equal
 * when their numbers are, whatever separates them; text that does not start with a digit is Unknown.
 */
final class JREVersion private (val numbers: List[Int], override val toString: String) {
  override def equals(other: Any): Boolean = other match {
    case that: JREVersion => that.numbers == numbers
    case _ => false
  }

  override def hashCode: Int = numbers.hashCode
}

object JREVersion {
  val Unknown = new JREVersion(Nil, "unknown")

  /** The version of the JVM this runs in. */
  lazy val Runtime: JREVersion = JREVersion(System.getProperty("java.version"))

  def apply(version: String): JREVersion = {
    val text = Option(version).map(_.trim).getOrElse("")
    val numbers = """\d+""".r.findAllIn(text).toList
    if (!text.headOption.exists(_.isDigit) || numbers.exists(_.length > 9)) Unknown
    else new JREVersion(numbers.map(_.toInt), text)
  }
}
