/*
 * Defines how quota usage is reported by request id, byte count and resource type. The ack-capable
 * variant adds an expectAck flag.
 */
package com.quavenor.collector.quota

import com.quavenor.interchange.collector.quota.ResourceType.ResourceType

trait QuotaMessageSender {

  def reportQuotaUsage(requestId: Long,
                       bytes: Long,
                       resourceType: ResourceType): Unit
}

trait QuotaMessageSenderWithAcks extends QuotaMessageSender {

  def reportQuotaUsage(requestId: Long,
                       bytes: Long,
                       resourceType: ResourceType,
                       expectAck: Boolean): Unit

  override def reportQuotaUsage(requestId: Long,
                                bytes: Long,
                                resourceType: ResourceType): Unit =
    // The three-argument call forwards with expectAck set to false, so callers of the base
    // signature never ask for an ack.
    reportQuotaUsage(requestId, bytes, resourceType, false)
}
