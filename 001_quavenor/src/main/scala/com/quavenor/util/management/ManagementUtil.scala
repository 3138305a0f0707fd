package com.quavenor.util.management

import java.lang.management.ManagementFactory
import javax.management.ObjectName

object ManagementUtil {
  /**
   * Registers a standard MBean (a class implementing `<ClassName>MBean`) with the platform server.
   * An earlier registration under the same name is replaced, so the latest instance is the one shown.
   */
  def registerMBean(mbean: AnyRef, name: String): Unit = synchronized {
    val server = ManagementFactory.getPlatformMBeanServer
    val objectName = new ObjectName(name)
    if (server.isRegistered(objectName)) server.unregisterMBean(objectName)
    server.registerMBean(mbean, objectName)
  }
}
