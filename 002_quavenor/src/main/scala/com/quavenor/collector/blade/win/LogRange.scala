/*
 * Parses "lower:upper" text into closed ranges of longs and orders them by lower bound only. It
 * also checks whether a range is empty, whether it lies inside another, and turns it into a set.
 */
package com.quavenor.collector.blade.win

object LogRange {

  implicit val ordering = new Ordering[LogRange] {
    def compare(lr1: LogRange, lr2: LogRange) = lr1.lower.compare(lr2.lower)
  }

  val pattern = "(-?\\d+):(\\d+)".r

  /**
   * Text that does not match yields null instead of throwing. For example, "-5:9" matches, and the
   * constructor then clamps it to 0:9.
   */
  def apply(range: String): LogRange = range match {
    case pattern(lower, upper) => LogRange(lower.toLong, upper.toLong)
    case _                     => null
  }

}

/**
 * a closed range for numbers, whose interval is always 1
 */
case class LogRange(var lower: Long = Long.MaxValue, var upper: Long = Long.MinValue) {
  // A negative lower bound is raised to 0. The defaults MaxValue:MinValue give an empty range.
  if (lower < 0L) {
    lower = 0L
  }

  def isEmpty: Boolean = lower > upper

  def isInside(logRange: LogRange): Boolean = (lower >= logRange.lower) && (upper <= logRange.upper)

  def toSet: Set[Long] = (lower to upper).toSet

  override def toString(): String = "%d:%d".format(lower, upper)
}
