package com.quavenor.collector.blade.win

import java.util.Collections

import com.quavenor.util.log.Logging

import scala.jdk.CollectionConverters._
import scala.collection.mutable

// Defines a thread safe set of inclusive LogRanges.
// Class invariant: All LogRanges in Set are disjoint
class LogRangeSet extends mutable.Set[LogRange] with Logging {
  private[this] val underlying: mutable.Set[LogRange] = {
    val set = new mutable.TreeSet[LogRange]()(LogRange.ordering).asJava
    Collections.synchronizedSet(set).asScala
  }

  override def addOne(elem: LogRange): this.type = {
    underlying += elem
    this
  }

  override def subtractOne(elem: LogRange): this.type = {
    underlying -= elem
    this
  }

  override def contains(elem: LogRange) = underlying.contains(elem)

  override def clear(): Unit = underlying.clear()

  override def iterator = underlying.iterator

  def isInside(num: Long) = {
    exists(range => (range.lower <= num && num <= range.upper))
  }

  def getOverlappingRanges(logRange: LogRange) = {
    filter(inRange =>
      logRange.lower <= inRange.upper && logRange.upper >= inRange.lower)
  }

  def getAdjacentRanges(num: Long) = {
    filter(range => num == range.lower - 1 || num == range.upper + 1)
  }

  def getAdjacentOrOverlappingRanges(logRange: LogRange) = {
    // Widening by one merges ranges that only touch. E.g. 8-9 joins 5-7.
    filter(range =>
      logRange.lower <= range.upper + 1 && logRange.upper >= range.lower - 1)
  }

  def copy: LogRangeSet = {
      val clone: LogRangeSet = new LogRangeSet
      this.foreach(range => {
        // The add/remove methods change ranges in place, so each range is copied rather than
        // shared.
        clone.add(range.copy())
      })
      clone
  }

  def getHighestRange: Long = {
    lastOption match {
      case Some(lastRange) => lastRange.upper
      // An empty set reports Long.MinValue.
      case None => Long.MinValue
    }
  }

  // Adjacent ranges are merged with the number.
  def addToRange(num: Long): Boolean = {
    if (isInside(num)) {
      // Number is already in a range, nothing to do.
      false
    } else {
      val adjacentRanges = getAdjacentRanges(num)
      // Check if there are ranges that are adjacent to this number
      adjacentRanges.size match {
        case 0 =>
          // Create a new range with just this number
          add(new LogRange(num, num))
        case 1 =>
          // Update this range to include the number
          val lr = adjacentRanges.head
          lr.lower = math.min(lr.lower, num)
          lr.upper = math.max(lr.upper, num)
        case 2 =>
          // This number fits perfectly between two ranges and connects them.
          val lr1 = adjacentRanges.head
          val lr2 = adjacentRanges.last
          // lr1 is dropped and lr2 widened to cover both plus num, so the set stays disjoint. E.g.
          // {1-3, 5-9} with num 4 becomes {1-9}.
          remove(lr1) // since we update the 2nd range below
          lr2.lower = math.min(lr1.lower, lr2.lower)
          lr2.upper = math.max(lr1.upper, lr2.upper)
        case _ =>
          error(s"Unexpected number of adjacent ranges to $num are $adjacentRanges.")
          return false
      }
      true
    }
  }

  def addToRange(lower: Long, upper: Long) = {
    val logRange = new LogRange(lower, upper)
    if (!logRange.isEmpty) {
      // Extract intersecting ranges
      val neighborRanges = getAdjacentOrOverlappingRanges(logRange)

      if (!neighborRanges.isEmpty) {
        // Delete overlapping and adjacent ranges from this range set
        neighborRanges.foreach(inRange => {
          this.remove(inRange)
          // Expand range to union
          logRange.lower = math.min(logRange.lower, inRange.lower)
          logRange.upper = math.max(logRange.upper, inRange.upper)
        })
      }
      // Add consolidated range to range set
      add(logRange)
    }
  }

  def removeFromRange(lower: Long, upper: Long) = {
    val logRange = new LogRange(lower, upper)

    if (!logRange.isEmpty) {
      // Extract intersecting ranges
      val neighborRanges = getOverlappingRanges(logRange)

      if (!neighborRanges.isEmpty) {
        // Delete or trim overlapping ranges in this range set
        neighborRanges.foreach(inRange => {
          if (inRange.isInside(logRange)) {
            this.remove(inRange)
          } else if (logRange.isInside(inRange)) {
            // The range is taken out before its bounds change and is added back after, so the
            // ordered set never holds an element whose key changed in place. E.g. {1-10} minus 4-6
            // leaves {1-3, 7-10}.
            this.remove(inRange)
            val upper = inRange.upper
            inRange.upper = logRange.lower - 1
            if (!inRange.isEmpty) {
              this.add(inRange)
            }
            val rest = new LogRange(logRange.upper + 1, upper)
            if (!rest.isEmpty) {
              this.add(rest)
            }
          } else {
            this.remove(inRange)
            // On a partial overlap, a range starting above the removed span loses its front;
            // otherwise it loses its tail.
            if (inRange.lower > logRange.lower) {
              inRange.lower = logRange.upper + 1
            } else {
              inRange.upper = logRange.lower - 1
            }
            if (!inRange.isEmpty) {
              this.add(inRange)
            }
          }
        })
      }
    }
  }

  //Returns true if any of the logRange is left after exclusion
  def excludeRangeSetFromLogRange(logRange: LogRange): Boolean = {
    val overlappingRanges = getOverlappingRanges(logRange)
    if (!overlappingRanges.isEmpty) {
      overlappingRanges.foreach(inRange => {
        // This shrinks logRange in place. E.g. logRange 1-10 with 8-12 in the set leaves 1-7.
        if (inRange.upper >= logRange.upper) {
          logRange.upper = math.min(logRange.upper, inRange.lower - 1)
        } else {
          logRange.lower = math.max(logRange.lower, inRange.upper + 1)
        }
      })
    }
    !logRange.isEmpty
  }

  def getNextDifferenceLogRange(lower: Long, upper: Long, batchSize: Long, lastLogRange: LogRange): LogRange = {
    val logRange = new LogRange()

    if (lastLogRange != null) {
      logRange.upper = math.min(lastLogRange.lower - 1, upper)
    } else {
      logRange.upper = upper
    }
    // The window is inclusive, so it holds batchSize + 1 values. E.g. upper 100 and batch 10 give
    // 90-100.
    logRange.lower = math.max(lower, logRange.upper - batchSize)

    while (logRange.upper >= logRange.lower) {
      if (excludeRangeSetFromLogRange(logRange)) {
        return logRange
      }

      // This moves the window down to the next batch. The loop ends, returning null, once the
      // window is empty.
      logRange.upper = math.min(logRange.upper, logRange.lower)
      logRange.lower = math.max(lower, logRange.upper - batchSize)
    }

    null
  }

  override def toString(): String = {
    this.iterator.map(_.toString).mkString(",")
  }
}

object LogRangeSet {
  def apply(ranges: String): LogRangeSet = {
    val logRangeSet = new LogRangeSet
    // Without this check, splitting an empty string would give one empty element to parse.
    if (!ranges.isEmpty) {
      ranges.split(",").foreach(range => {
        logRangeSet.add(LogRange(range))
      })
    }
    logRangeSet
  }
}
