/*
 * Abstract WMI session whose subclasses supply connecting, closing and two query methods that pass
 * each result string to a callback. Shared helpers unescape result text and build the
 * event-notification query.
 */
package com.quavenor.collector.blade.win

import java.util.concurrent.atomic.AtomicBoolean

import org.apache.commons.text.StringEscapeUtils

import scala.collection.Set

/**
 * Interface for some interaction in a WMI-world
 */
abstract class WMISessionBase {

  protected val active = new AtomicBoolean(false)

  def connect: Unit

  def close: Unit

  def executeEventNotificationQuery(logNames: Set[String], includeOthers: Boolean, process: (String) => Unit): Unit

  def executeQuery(query: String, process: (String) => Unit): Unit

  protected def normalizeObjectText(objText: String): String = {
    // Unescapes Java escape sequences before trimming, so padding produced by escapes is trimmed
    // too.
    StringEscapeUtils.unescapeJava(objText).trim
  }

  protected def makeEventNotificationQueryString(logNames: Set[String], includeOthers: Boolean): String = {
    val querySuffix = if (includeOthers) {
      val excludedLogs = WinEventLogInputConstants.BASE_SET_LOG_FILES -- logNames

      // With includeOthers, a base log that logNames omits is excluded, e.g. base {A, B}, logNames
      // {B} gives " AND (TargetInstance.LogFile != 'A')"; when none are excluded the suffix is
      // empty.
      if (excludedLogs.nonEmpty) {
        val excludedLogString = excludedLogs.map(logName => s"TargetInstance.LogFile != '$logName'").mkString(" AND ")
        s" AND ($excludedLogString)"
      } else {
        ""
      }
    } else {
      val includedLogString = logNames.map(logName => s"TargetInstance.LogFile = '$logName'").mkString(" OR ")
      s" AND ($includedLogString)"
    }

    WinEventLogInputConstants.QUERY_FOR_ALL_LOG_EVENTS + querySuffix
  }

}
