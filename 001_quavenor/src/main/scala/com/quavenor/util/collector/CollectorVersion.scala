package com.quavenor.util.collector

/**
 * A collector build "major.minor-build", e.g. "19.227-99"; a developer build has "SNAPSHOT" as its build
 * and sorts after every numbered build of its major.minor.
 */
case class CollectorVersion(major: Int, minor: Int, build: String) extends Ordered[CollectorVersion] {
  private def buildNumber: Int = if (build == CollectorVersion.Snapshot) Int.MaxValue else build.toInt

  def compare(that: CollectorVersion): Int =
    Ordering[(Int, Int, Int)].compare((major, minor, buildNumber), (that.major, that.minor, that.buildNumber))

  override def toString: String = if (this == CollectorVersion.Unknown) "unknown" else s"$major.$minor-$build"
}

object CollectorVersion {
  private val Snapshot = "SNAPSHOT"
  private val Format = """(\d{1,9})\.(\d{1,9})-(\d{1,9}|SNAPSHOT)""".r

  /** Sorts before every real version; "unknown" (its toString) parses back to it. */
  val Unknown = CollectorVersion(-1, -1, "0")

  /** Throws IllegalArgumentException for any other text (surrounding whitespace is ignored). */
  def apply(version: String): CollectorVersion = version.trim match {
    case Format(major, minor, build) => CollectorVersion(major.toInt, minor.toInt, build)
    case "unknown" => Unknown
    case other => throw new IllegalArgumentException(s"Not a collector version: '$other'")
  }
}
