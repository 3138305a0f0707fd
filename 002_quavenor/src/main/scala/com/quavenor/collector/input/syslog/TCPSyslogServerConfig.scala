/*
 * Sets the syslog4j TCP server's timeout from a collector property and makes TCPSyslogServer the
 * class the library instantiates.
 */
package com.quavenor.collector.input.syslog

import com.quavenor.collector.CollectorProperties
import org.graylog2.syslog4j.server.impl.net.tcp.TCPNetSyslogServerConfig

class TCPSyslogServerConfig extends TCPNetSyslogServerConfig {
  override def getTimeout = CollectorProperties.TcpSyslogServiceConfigTimeout.get

  override def getSyslogServerClass: Class[TCPSyslogServer] = classOf[TCPSyslogServer]
}
