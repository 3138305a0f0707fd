/*
 * Defines the perf-mon blade for the local machine. It keeps the current interval and WMI query
 * list as state and builds one LocalPerfMonInput from them. parse compares the new values with the
 * stored ones and clears the running inputs when either has changed. localParse sets both from
 * JSON without clearing anything. toConfiguration writes both back under the same keys that parse
 * and localParse read.
 */
package com.quavenor.collector.blade.win

import com.fasterxml.jackson.databind.JsonNode
import com.quavenor.collector.blade.BladeContext
import com.quavenor.interchange.types.WMIQuery

/**
 * Performance Monitor Blade that provides stats from a local WMI session.
 * @param context BladeContext provided by a Collector instance
 */
class LocalWindowsPerfMonBlade(context: BladeContext) extends WindowsPerfMonBladeBase(context) {
  
  private var interval: Long = 15000
  private var queries: List[WMIQuery] = null
  
  def parse(configuration: Map[String, String]) = {
    var needReset = false
    
    val newInterval = configuration("interval").toLong
    if(newInterval != interval){
      needReset = true
      interval = newInterval
    }
    val newQueries = toWMIQueries(configuration("wmiQueries"))
    // List equality is structural, so reparsing identical queries does not trigger a reset.
    if(newQueries != queries){
      needReset = true
      queries = newQueries
    }
    if(needReset){
      inputsHandler.handleInputs(Set.empty, false)
    }

    Iterable(new LocalPerfMonInput(this, interval, queries))
  }

  def localParse(configuration: JsonNode) = {
    interval = configuration.get("interval").longValue()
    queries = toWMIQueries(configuration.get("wmiQueries").toString)
    Iterable(new LocalPerfMonInput(this, interval, queries))
  }

  override def toConfiguration = {
    val bladeObject = super.toConfiguration
    bladeObject.put("interval", interval)
    bladeObject.put("wmiQueries", toJsonMap(queries))
    bladeObject
  }
}
