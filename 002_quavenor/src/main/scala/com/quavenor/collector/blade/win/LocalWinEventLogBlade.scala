/*
 * Defines the event-log blade for the local machine, which turns configuration into a single
 * LocalWinEventLogInput and saves its read position back. parse takes a string map and keeps the
 * current input unless logNames changed. localParse restores from a JSON node, using either a
 * "pos" node or per-log record numbers. toConfiguration writes the input's savedPosition under
 * "pos", which a later localParse reads back to resume.
 */
package com.quavenor.collector.blade.win

import scala.jdk.CollectionConverters._
import com.quavenor.collector.blade.BladeContext
import com.quavenor.util.Util
import com.fasterxml.jackson.databind.JsonNode

class LocalWinEventLogBlade(context: BladeContext) extends WinEventLogBladeBase(context) {
  def parse(configuration: Map[String, String]) = {
    var needReset = false

    info(configuration.toString())
    
    // A change of log names means the saved positions no longer match the logs being read.
    if(configuration("logNames") != configLogNames){
      //invalidate saved positions
      needReset = true
      configLogNames = configuration("logNames")
    }
    
    val (logNames, includeOthers, defaultLogRanges) = parseConfigLogNames()

    val newInput = inputs.headOption match {
      case Some(input: LocalWinEventLogInput) =>
        if (needReset) {
          inputsHandler.handleInputs(Set.empty[LocalWinEventLogInput], false) // clear out existing collectors
          // The replacement keeps the previous input's logfile ranges instead of defaultLogRanges.
          new LocalWinEventLogInput(this, logNames, includeOthers, input.getLogfileRanges) // create a new one
        } else {
          input
        }
      // When there is no input yet, or it is not a local one, the input starts from the default
      // ranges parsed from the configured names.
      case _ =>
        new LocalWinEventLogInput(this, logNames, includeOthers, defaultLogRanges)
    }

    Iterable(newInput)
  }

  def localParse(configuration: JsonNode): Iterable[LocalWinEventLogInput] = {
    info("Parsing local configuration: %s".format(configuration))

    var logRanges: Map[String, LogRangeSet] = null

    val posNode = configuration.get("pos")
    if (posNode != null) {
      logRanges = parseLogRangesFromPositionNode(posNode)
    } else {
      // no position node: bootstrap the log ranges from the
      // record numbers stored under "logNames"

      val logNamesNode = configuration.get("logNames")
      if (logNamesNode != null) {
        // Each entry such as {"name": "System", "rn": 500} becomes System -> a set holding
        // LogRange(0, 500).
        logRanges = logNamesNode.elements.asScala.map { logNameNode =>
          val recordNumber = logNameNode.get("rn").longValue()
          val logRangeSet = new LogRangeSet()
          logRangeSet += LogRange(0L, recordNumber)
          logNameNode.get("name").textValue() -> logRangeSet
        }.toMap
      }
    }

    // If neither "pos" nor "logNames" is present, no input is created.
    if (logRanges != null) {
      List(new LocalWinEventLogInput(this, logRanges.keySet, false, logRanges))
    } else {
      Nil
    }
  }

  override def toConfiguration = {
    val bladeObject = super.toConfiguration

    inputs.headOption match {
      case Some(input) =>
        // The cast relies on the blade's inputs being LocalWinEventLogInput, which is what parse
        // and localParse create.
        val localInput = input.asInstanceOf[LocalWinEventLogInput]
        debug("Saving local configuration: pos=%s".format(localInput.savedPosition))
        bladeObject.put("pos", localInput.savedPosition)
      case _ => Util.noop()
    }
    bladeObject
  }
}
