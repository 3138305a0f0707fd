/*
 * Assembles a BlockingQuotaEnforcer from a sender on the outbound protocol, a QuotaManagerStub
 * with offline support and a fixed-capacity handler, then wires it to inbound traffic: the stub
 * receives quota events, and two subscriptions let remote values resize the batch or switch the
 * enforcement mode.
 */
package com.quavenor.collector.quota

import com.quavenor.collector.InboundCollectorProtocolHandler
import com.quavenor.interchange.collector.quota.QuotaEnforcementMode
import com.quavenor.interchange.collector.quota.ResourceType.ResourceType
import com.quavenor.interchange.collector.v1.OutboundCollectorProtocol
import com.quavenor.util.log.Logging

/**
 * Builds [[com.quavenor.collector.quota.BlockingQuotaEnforcer]] objects and handles wiring
 * them up to the correct collector subscription keys.
 */
class QuotaManagerStubBuilder(
  inbound: InboundCollectorProtocolHandler,
  outbound: OutboundCollectorProtocol) extends Logging {

  val QuotaEnabledKey = "receiver.quota.v2"

  /**
   * Instantiate a [[com.quavenor.collector.quota.BlockingQuotaEnforcer]] for the given resource type.
   */
  def build(resourceType: ResourceType, quotaBatchSizeKey: String, initialBatchSize: Long): BlockingQuotaEnforcer = {
    val sender = new LocalQuotaMessageSender(outbound)
    val synchronizer = new QuotaManagerStub(resourceType, sender) with OfflineSupport
    val capacity = new FixedCapacityHandler(initialBatchSize)
    val proxy = new BlockingQuotaEnforcer(resourceType, synchronizer, capacity)

    // Registers the same stub the enforcer uses, so inbound quota events update its state.
    inbound.addQuotaEventsListener(synchronizer)

    inbound.subscribe(quotaBatchSizeKey)((value: String) => {
      // Zero is accepted; "-5" only logs an error and keeps the old size, while "200" sets 200.
      if (value.toLong >= 0) {
        capacity.changeBatchSize(value.toLong)
      } else {
        error(s"Received a negative quotaBatchSize value of $value. Not changing the quotaBatchSize.")
      }
    })

    inbound.subscribe(QuotaEnabledKey)((value: String) => {
      val enforcementMode = QuotaEnforcementMode(value.toInt)
      // The mode is stored globally before the match, so a mode with no case below is still
      // recorded.
      QuotaEnforcer.enforcementMode = enforcementMode
      enforcementMode match {
        // ReportOnly starts the enforcer just like Enabled.
        case QuotaEnforcementMode.Enabled | QuotaEnforcementMode.ReportOnly => proxy.start()
        case QuotaEnforcementMode.Disabled => proxy.stop()
        case _ =>
      }
    })

    proxy
  }
}

/**
 * Companion with default configuration key constants.
 */
object QuotaManagerStubBuilder {
  val QuotaBatchSizeKey = "receiver.quota.batchSize"
  val MetricsQuotaBatchSizeKey = "receiver.metrics.quota.batchSize"
}
