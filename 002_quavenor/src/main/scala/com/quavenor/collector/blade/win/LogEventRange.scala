/*
 * Tracks an event log's query window, given by a lower and an upper bound, together with the
 * latest record number. The companion object parses these from "lb,hb,cr" text, and toPosition
 * writes them back in that form.
 */
package com.quavenor.collector.blade.win

import scala.util.matching.Regex

case class LogEventRange(var queryLowerBound: Long, var queryHigherBound: Long, var currentRecord: Long) {

  def setAllTo(current: Long) {
    queryLowerBound = current
    queryHigherBound = current
    currentRecord = current
  }

  def fullySyncUp {
    queryHigherBound = currentRecord
    queryLowerBound = currentRecord
  }

  def isFullySyncUp = {
    queryLowerBound == queryHigherBound && queryHigherBound == currentRecord
  }

  /**
   * Example: when the range is synced at 10 and record 13 arrives, the upper bound becomes 12 and
   * current becomes 13. If record 11 arrives instead, all three values are set to 11.
   */
  def notificationReceived(recordNum: Long) {
    if (isFullySyncUp) {
      if (recordNum > currentRecord + 1) {
        queryHigherBound = recordNum - 1
      } else {
        setAllTo(recordNum)
      }
    } else {
      if (queryLowerBound == queryHigherBound && queryHigherBound == currentRecord - 1) {
        setAllTo(recordNum)
      }
    }
    currentRecord = recordNum
  }

  def toPosition = "%d,%d,%d".format(queryLowerBound, queryHigherBound, currentRecord)
}

object LogEventRange {
  val pattern = new Regex("""(\d+),(\d+),(\d+)""")

  def apply(position: String): LogEventRange = {
    position match {
      case pattern(lb, hb, cr) => LogEventRange(lb.toLong, hb.toLong, cr.toLong)
      // Text that is not three comma-separated digit groups yields null.
      case _ => null
    }
  }
}
