/*
 * Shared base for event-log blades. It splits the comma-separated configured log names, with the
 * DEFAULT_LOG_FILES entry acting as a flag. It also parses saved position text: "&"-separated
 * entries in either "name=ranges" or an older "name:a,b,c" form, each giving a per-log
 * LogRangeSet.
 */
package com.quavenor.collector.blade.win

import com.fasterxml.jackson.databind.JsonNode
import com.quavenor.collector.blade.{BladeContext, OneThreadPerInputHandler, StringMessages, Blade}

abstract class WinEventLogBladeBase(context: BladeContext) extends Blade(context, new OneThreadPerInputHandler) with StringMessages{
  /**
   * Must be assigned before parseConfigLogNames runs, because it calls nonEmpty on this value.
   */
  protected var configLogNames: String = null

  private[win] def parseConfigLogNames() = {
    var logNames = if(configLogNames.nonEmpty) configLogNames.split(",").toSet[String] else Set.empty[String]
    // The DEFAULT_LOG_FILES entry is not a real log. It is removed from the set and returned as
    // the includeOthers flag, so "App,Sec,<that entry>" yields ({App, Sec}, true, each mapped to
    // an empty LogRangeSet).
    val includeOthers = logNames.contains(WinEventLogInputConstants.DEFAULT_LOG_FILES)
    logNames = logNames - WinEventLogInputConstants.DEFAULT_LOG_FILES

    // The default initial log ranges
    val defaultLogRanges = logNames.map(
      logfile => logfile -> new LogRangeSet).toMap

    (logNames, includeOthers, defaultLogRanges)
  }

  val rangesPattern = "(.+)=(.*)".r
  val oldLinePattern = "(.+):(.+)".r
  val oldRangePattern = "(\\d+),(\\d+),(\\d+)".r

  //backward compatible with old positions format
  def parseLogRangesFromPositionNode(posNode: JsonNode) = {
    var logRanges = Map[String, LogRangeSet]()
    if(posNode != null && posNode.textValue != null){
      logRanges = parseLogRangeSetFromPositionText(posNode.textValue)
    }
    logRanges
  }

  def parseLogRangeSetFromPositionText(positions: String) = {
    positions.split("&").map { line =>
      line match {
        // The cases are tried in order, so an entry containing "=" is always read in the new form.
        // Unmatched entries become null and are filtered out, and for a repeated log name toMap
        // keeps the last entry.
        case rangesPattern(logfile, ranges) => logfile -> LogRangeSet(ranges)

        case oldLinePattern(logfile, range) => {
          val logRangeSet = new LogRangeSet()
          logRangeSet.add(parseOldLogEventRangeStyle(range))
          logfile -> logRangeSet
        }

        case _ => null
      }
    }.filter(_ != null).toMap
  }

  //old range style holds three numbers
  //we need to change to range style represent as from,to, ending at the second number
  def parseOldLogEventRangeStyle(range: String) = {
    range match {
      // Only the middle number survives: "12,34,56" becomes LogRange(0, 34). Any other text gives
      // a default LogRange.
      case oldRangePattern(position, handle, total) => new LogRange(0L, handle.toLong)
      case _ => new LogRange()
    }
  }
}
