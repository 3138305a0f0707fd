/*
 * Holds a syslog4j network server's host and port, defaulting to port 514, and names
 * UDPSyslogServer as the server class to build.
 */
package com.quavenor.collector.input.syslog

import org.graylog2.syslog4j.server.impl.net.AbstractNetSyslogServerConfig

class UDPSyslogServerConfig(daHost: String = null, daPort: Int = 514, val splitNewlines: Boolean = false)
  extends AbstractNetSyslogServerConfig {
  // Constructor arguments are copied into the inherited fields, so a null host passes through
  // unchanged.
  host = daHost
  port = daPort

  override def getSyslogServerClass() = classOf[UDPSyslogServer]
}
