/*
 * Configures a blade that polls remote Windows hosts with WMI queries, building one input per
 * listed host. The input list comes from either a string map (parse) or a JSON node (localParse),
 * and toConfiguration writes the settings back out. The mutable fields keep the settings from the
 * last call, so each parse call compares against the previous one.
 */
package com.quavenor.collector.blade.win

import com.fasterxml.jackson.databind.JsonNode
import com.quavenor.collector.blade.BladeContext
import com.quavenor.interchange.types.WMIQuery

import scala.jdk.CollectionConverters._
import scala.collection.mutable

class RemoteWindowsPerfMonBlade(context: BladeContext) extends WindowsPerfMonBladeBase(context) {

  private var username: String = null
  private var password: String = null
  private var domain: String = null
  private var interval: Long = 15000
  private var queries: List[WMIQuery] = null

  def parse(configuration: Map[String, String]): Iterable[RemotePerfMonInput] = {
    // A missing hosts key is only logged; parse carries on and returns no inputs, while any other
    // missing key throws.
    if (configuration.get("hosts").isEmpty) {
      info(f"No host specified for blade $id%016X")
    }

    var needReset = false
    // The fields start as null, so on the first call every comparison differs and a reset is
    // triggered.
    if (!configuration("remoteUser").equals(username)) {
      needReset = true
      username = configuration("remoteUser")
    }
    if (!configuration("domain").equals(domain)) {
      needReset = true
      domain = configuration("domain")
    }
    if (!configuration("remotePassword").equals(password)) {
      needReset = true
      password = configuration("remotePassword")
    }
    val newInterval = configuration("interval").toLong
    if (newInterval != interval) {
      needReset = true
      interval = newInterval
    }
    val newQueries = toWMIQueries(configuration("wmiQueries"))
    if (newQueries != queries) {
      needReset = true
      queries = newQueries
    }

    // Settings changed: drop the current inputs so they are rebuilt with the new values
    if (needReset) {
      // Passing an empty set clears the existing inputs before the new ones are returned.
      inputsHandler.handleInputs(Set.empty, immediate = false)
    }

    // A value like "a, b" splits into "a" and " b", and trimming makes them "a" and "b".
    configuration.get("hosts").map(_.split(",")).getOrElse(Array.empty[String]).map(
      host => {
        new RemotePerfMonInput(this, host.trim(), interval = interval, domain = domain, username = username, password = password, queries = queries)
      }
    ).toIterable
  }

  def localParse(configuration: JsonNode): Iterable[RemotePerfMonInput] = {
    // The settings are assigned without comparison and no reset is done; the password is not read,
    // so it keeps any earlier value.
    username = configuration.get("remoteUser").textValue
    domain = configuration.get("domain").textValue
    interval = configuration.get("interval").longValue
    queries = toWMIQueries(configuration.get("wmiQueries").toString)

    val hostsNode = configuration.get("hosts")

    if (hostsNode != null)
      hostsNode.elements().asScala.map(
        node => {
          val host = node.get("host").textValue

          val input = new RemotePerfMonInput(this, host, interval = interval, domain = domain, username = username, password = password, queries = queries)
          input.noCredential = true
          input
        }).toIterable
    else
      List.empty
  }

  override def toConfiguration: mutable.Map[String, Any] = {
    val bladeObject = super.toConfiguration
    bladeObject.put("remoteUser", username)
    bladeObject.put("domain", domain)
    bladeObject.put("interval", interval)
    bladeObject.put("wmiQueries", toJsonMap(queries))
    // The password is not written, and only each input's host name is kept.
    bladeObject.put("hosts", inputs.map(input => {
      val in = input.asInstanceOf[RemotePerfMonInput]
      Map("host" -> in.hostname)
    }))

    bladeObject
  }

}
