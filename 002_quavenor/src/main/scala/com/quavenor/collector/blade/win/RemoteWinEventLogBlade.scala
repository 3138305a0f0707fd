/*
 * Builds remote Windows event log inputs, one per host, from either the central configuration map
 * or a locally saved JSON configuration. It also writes its settings back to JSON. The blade keeps
 * the last seen credentials and log-file selection so that parse can tell when they changed. It
 * then resets the current inputs before building new ones. Read positions carry over per host, and
 * toConfiguration saves them so that localParse can restore them.
 */
package com.quavenor.collector.blade.win

import com.fasterxml.jackson.databind.JsonNode
import com.quavenor.collector.blade.{BladeContext, StringMessages}

class RemoteWinEventLogBlade(context: BladeContext) extends WinEventLogBladeBase(context) with StringMessages {
  /**
   * These start as null, so the first parse always sees a change and sets needReset.
   */
  private var username: String = null
  private var password: String = null
  private var domain: String = null

  def parse(configuration: Map[String, String]): Iterable[RemoteWinEventLogInput] = {
    var needReset = false

    // The password entry is dropped before the map is logged.
    debug((configuration - "password").toString)

    // Without a hosts entry, Nil is returned before any stored credentials are compared or
    // updated.
    if (configuration.get("hosts").isEmpty) {
      info("No host specified for blade %016Xd".format(id))
      return Nil
    }

    // The username, domain, password and enabledLogFiles keys are read with Map.apply, so a
    // missing key throws NoSuchElementException instead of counting as a change.
    if (!configuration("username").equals(username)) {
      needReset = true
      username = configuration("username")
    }

    if (!configuration("domain").equals(domain)) {
      needReset = true
      domain = configuration("domain")
    }

    if (!configuration("password").equals(password)) {
      needReset = true
      password = configuration("password")
    }

    if (!configuration("enabledLogFiles").equals(configLogNames)) {
      needReset = true
      configLogNames = configuration("enabledLogFiles")
    }

    val (logNames, includeOthers, defaultLogRanges) = parseConfigLogNames()

    // Current inputs are keyed by host so new inputs can inherit their log ranges; if two inputs
    // share a host, toMap keeps the later one.
    val existingInputs = inputs.map(input => {
      val in = input.asInstanceOf[WinEventLogInputBase]
      in.host -> in
    }).toMap

    // When any credential or the log-file list changed, an empty input set goes to inputsHandler
    // before the new inputs are built.
    if (needReset) {
      inputsHandler.handleInputs(Set.empty, false)
    }

    (configuration("hosts") split ",").map(targetHost => {
      val host = targetHost.trim
      existingInputs.get(host) match {
        case Some(input) => new RemoteWinEventLogInput(this, host, domain, username, password, logNames, includeOthers, input.getLogfileRanges)
        case None => new RemoteWinEventLogInput(this, host, domain, username, password, logNames, includeOthers, defaultLogRanges)
      }
    }).toIterable
  }

  /**
    * Inputs parsed from the local configuration are flagged with noCredential, so they
    * do not start/stop data collection.
    */
  def localParse(configuration: JsonNode): Iterable[RemoteWinEventLogInput] = {
    import scala.jdk.CollectionConverters._
    debug("Parsing local configuration: %s".format(configuration))

    // Only username and domain are read here; the password field keeps whatever value it already
    // had, which is null if parse never ran.
    username = configuration.get("username").textValue
    domain = configuration.get("domain").textValue
    val hostsNode = configuration.get("hosts")
    if (hostsNode != null) {
      hostsNode.elements().asScala.map(hostNode => {
        val posNode = hostNode.get("pos")
        val logRanges = parseLogRangesFromPositionNode(posNode)
        val logNames = logRanges.keySet
        // Log names come from the keys of the restored position ranges, and includeOthers is
        // false.
        val input = new RemoteWinEventLogInput(this, hostNode.get("host").textValue, domain, username, password, logNames, false, logRanges)
        input.noCredential = true
        input
      }).toIterable
    } else {
      // A saved configuration may have no hosts
      Nil
    }
  }

  /**
   * The password is not written, while each host's savedPosition is stored under "pos", the key
   * localParse reads back.
   */
  override def toConfiguration = {
    val bladeObject = super[WinEventLogBladeBase].toConfiguration
    bladeObject.put("username", username)
    bladeObject.put("domain", domain)
    // save host and position of each input
    bladeObject.put("hosts", inputs map { input =>
      val in = input.asInstanceOf[RemoteWinEventLogInput]
      debug("Saving remote configuration: host=%s, pos=%s".format(in.hostName, in.savedPosition))
      Map("host"->in.hostName, "pos"->in.savedPosition)
    })
    bladeObject
  }
}
