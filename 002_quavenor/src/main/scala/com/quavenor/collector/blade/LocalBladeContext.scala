/*
 * Non-hosted blade context combining local input quota enforcement with an optional resource
 * monitor that starts empty.
 */
package com.quavenor.collector.blade

import com.quavenor.collector.monitoring.CollectorResourceMonitor
import com.quavenor.collector.quota.LocalInputsQuotaEnforcement

class LocalBladeContext extends BladeContext with LocalInputsQuotaEnforcement {
  var cpuMonitor: Option[CollectorResourceMonitor] = None

  override def isHostedBlade = false
}
