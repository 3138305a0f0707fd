/*
 * Shared per-blade state: an optional scheduled executor filled in after construction, an optional
 * sink directory, a health status manager, a set of Docker API version strings and an audit store.
 * It extends InputsQuotaEnforcement, so it also carries that quota behaviour, and isHostedBlade is
 * fixed to true.
 */
package com.quavenor.collector.blade

import java.util.concurrent.ScheduledExecutorService

import com.quavenor.collector.blade.forwarding.SinkPipelineDirectory
import com.quavenor.collector.input.MessageForForwarderWithPosition
import com.quavenor.collector.quota.InputsQuotaEnforcement
import com.quavenor.util.audit.{AuditInfo, IngestAuditStore, MessageCountingAuditStore, SingleVal}

import scala.collection.mutable

class BladeContext extends InputsQuotaEnforcement {

  /**
   * Stays None until setScheduledExecutor runs, so code reading it must handle absence.
   */
  protected[blade] var scheduledExecutorOption: Option[ScheduledExecutorService] = None

  var sinkDirectoryOpt: Option[SinkPipelineDirectory[MessageForForwarderWithPosition]] = None
  val localBladeHealthStatusManager: LocalBladeHealthStatusManager = new LocalBladeHealthStatusManager
  /**
   * Being a set, adding a version twice through addDockerApiVersion keeps a single entry.
   */
  val dockerApiVersionSet = new mutable.HashSet[String]()
  /**
   * A val set to None, so this class never supplies an audit store.
   */
  val auditStore : Option[IngestAuditStore[java.util.UUID, AuditInfo, SingleVal] with MessageCountingAuditStore[java.util.UUID, AuditInfo, SingleVal]] = None

  def setScheduledExecutor(scheduledExecutor: ScheduledExecutorService) {
    scheduledExecutorOption = Some(scheduledExecutor)
  }

  def isHostedBlade: Boolean = true
  def addDockerApiVersion(dockerApiVersion: String): Unit = dockerApiVersionSet.add(dockerApiVersion)

}
