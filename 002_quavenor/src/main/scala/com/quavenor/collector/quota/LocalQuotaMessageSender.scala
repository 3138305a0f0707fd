/*
 * Forwards quota usage reports to the collector's outbound protocol, sending the resource type as
 * its numeric id.
 */
package com.quavenor.collector.quota

import com.quavenor.collector.state.{CollectorControl, CollectorStateMachine}
import com.quavenor.interchange.collector.v1.OutboundCollectorProtocol
import com.quavenor.interchange.collector.quota.ResourceType._
import com.quavenor.util.log.Logging

class LocalQuotaMessageSender(outbound: OutboundCollectorProtocol) extends QuotaMessageSenderWithAcks with Logging {
  override def reportQuotaUsage(requestId: Long, bytes: Long, resourceType: ResourceType, expectAck: Boolean) {
    // While the collector is Offline or in a state beneath it, nothing is sent.
    if (CollectorStateMachine.isCurrentStateDescendantOf(CollectorControl.Offline)) {
      throw new ResourceUnavailableException()
    }
    try {
      outbound.reportQuotaUsage(requestId, bytes, resourceType.id, expectAck)
    } catch {
      // Any outbound failure is logged and rethrown as ResourceUnavailableException, so callers
      // see one failure type.
      case ex: Exception =>
        error(ex, "Exception while attempting to report quota usage")
        throw new ResourceUnavailableException()
    }
  }
}
