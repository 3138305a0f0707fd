/*
 * Tracks the collection interval, metric names and process list as mutable state, and builds one
 * SigarInput from that state on each parse. parse compares each incoming setting with the stored
 * value and replaces any that differ. If any changed, it hands the inputs handler an empty set
 * before building the new input. localParse loads the same state from JSON without that
 * comparison. toConfiguration writes the current state back out.
 */
package com.quavenor.collector.blade.sigar

import com.fasterxml.jackson.databind.JsonNode
import com.quavenor.collector.blade._
import com.quavenor.collector.canonical.BladeType
import com.quavenor.collector.util.ListPropsHelper
import com.quavenor.interchange.types.ProcessMetrics
import org.json4s.DefaultFormats
import org.json4s.native.Serialization
import org.json4s.native.Serialization.read

import scala.collection.mutable

class SystemStatsBlade(context: BladeContext)
  extends Blade(context, new OneThreadPerInputHandler) with MetricDatapointMessages {

  /**
   * Starts at 15000 and is replaced by parse or localParse; toConfiguration writes whatever value
   * is current.
   */
  private var interval: Long = 15000L
  private var metrics: Set[String] = Set.empty
  private var processes: List[ProcessMetrics] = List.empty

  implicit val formats = DefaultFormats

  override def bladeType: BladeType.Value = BladeType.METRIC

  def parse(configuration: Map[String, String]): Iterable[SigarInput] = {
    info("Host Metrics received parse configuration: " + configuration)
    var needReset = false

    // A missing key throws NoSuchElementException, and a non-numeric value throws
    // NumberFormatException, before any state is changed.
    val newInterval = configuration("interval").toLong
    if (newInterval != interval) {
      needReset = true
      interval = newInterval
    }
    val newMetrics = ListPropsHelper.getListProps(configuration, "metrics").toSet
    if (newMetrics != metrics) {
      needReset = true
      metrics = newMetrics
    }
    // When the key is absent, the earlier process list is kept, not cleared.
    if (configuration.get("processMetrics").nonEmpty) {
      val newProcesses = read[List[ProcessMetrics]](configuration("processMetrics"))
      debug(s"parse set processes: $newProcesses")
      if (newProcesses != processes) {
        needReset = true
        processes = newProcesses
      }
    }

    if (needReset) {
      info("Host Metrics configuration changed ... needs reset")
      // Runs only when interval, metrics or processes changed, and always before the new
      // SigarInput is built.
      inputsHandler.handleInputs(Set.empty, false)
    }

    Iterable(new SigarInput(this, interval, metrics, processes))
  }

  def localParse(configuration: JsonNode): Iterable[SigarInput] = {
    info("Host Metrics received local parse configuration: " + configuration)

    // Unlike parse, this overwrites state unconditionally and never resets the handler.
    interval = configuration.get("interval").longValue()
    metrics = ListPropsHelper.getListPropsFromJson(configuration, "metrics").toSet
    if(configuration.get("processMetrics") != null)
    {
      // Expects a JSON string node holding the serialized list, the same form toConfiguration
      // writes.
      processes = read[List[ProcessMetrics]](configuration.get("processMetrics").textValue())
      debug(s"Local set processes: $processes")
    }

    Iterable(new SigarInput(this, interval, metrics, processes))
  }

  override def toConfiguration: mutable.Map[String, Any] = {
    val bladeObject = super.toConfiguration

    bladeObject.put("interval", interval)
    ListPropsHelper.storeListPropsInJson(bladeObject, metrics.toList, "metrics")
    // An empty list is left out, so a later parse of this output keeps whatever list the blade
    // already holds.
    if (processes.nonEmpty) {
      bladeObject.put("processMetrics", Serialization.write(processes))
    }

    bladeObject
  }
}
