/*
 * Counterpart of WinEventLogBladeBase for the JNI-based reader. configLogNames defaults to "" and
 * each named log starts at EventMark.default. Saved positions are accepted only as "&"-separated
 * "name:range" entries, each parsed by LogEventRange.
 */
package com.quavenor.collector.blade.win

import com.fasterxml.jackson.databind.JsonNode
import com.quavenor.collector.blade.{BladeContext, OneThreadPerInputHandler, Blade}

abstract class WinEventLogBladeJNIBase(context: BladeContext) extends Blade(context, new OneThreadPerInputHandler) {
  protected var configLogNames = ""

  private[win] def parseConfigLogNames() = {
    var logNames = if(configLogNames.nonEmpty) configLogNames.split(",").toSet[String] else Set.empty[String]
    val includeOthers = logNames.contains(WinEventLogInputConstants.DEFAULT_LOG_FILES)
    logNames = logNames - WinEventLogInputConstants.DEFAULT_LOG_FILES

    // The default initial log ranges
    val defaultLogRanges = logNames.map(
      logfile => logfile -> EventMark.default).toMap

    (logNames, includeOthers, defaultLogRanges)
  }

  /**
   * The greedy first group splits at the last colon, so "a:b:c" gives log name "a:b" and range
   * "c".
   */
  val linePattern = "(.+):(.+)".r

  def parseLogEventRangesFromPositionText(posNode: JsonNode): Map[String, LogEventRange] = {
    var logRanges = Map[String, LogEventRange]()
    if(posNode != null && posNode.textValue != null){
      // Entries without a colon become null and are dropped, and a repeated log name keeps its
      // last range. A missing or non-text node leaves the result empty.
      val logRangeMap = posNode.textValue.split("&").map { line =>
        line match {
          case linePattern(logfile, range) => logfile -> LogEventRange(range)
          case _ => null
        }
      }.filter(_ != null).toMap
      logRanges = logRangeMap
    }
    logRanges
  }
}
