/*
 * Counts the messages flowing through and adds the counts to the blade's audit store under this
 * input's id, forwarding each list unchanged. Counts are written in batches once a cutoff is
 * reached, and flush and stop write any remainder.
 */
package com.quavenor.collector.processor

import java.util.UUID

import com.quavenor.collector.blade.BladeContext
import com.quavenor.collector.input.MessageWithPosition
import com.quavenor.util.audit.SingleConsumer
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.FlushableProcessor
import com.quavenor.util.pipeline.Wire

class MessageAccountingProcessor[T](inputIdUuid: UUID, context: BladeContext, cutoffMessageCountBeforeAuditing: Int)
  extends FlushableProcessor[List[MessageWithPosition[T]], List[MessageWithPosition[T]]] with Logging {

  /**
   * The counter resets even when no audit store is present, so those counts are dropped.
   */
  def updateAuditStoreAndResetCounter() {
    context.auditStore foreach {
      _.addAndGetMessageCount(inputIdUuid, SingleConsumer, msgCounter)
    }
    msgCounter = 0
  }

  override def process(in: Wire[List[MessageWithPosition[T]]], ref: List[MessageWithPosition[T]], outs: Seq[Wire[List[MessageWithPosition[T]]]]) {
    msgCounter += ref.size

    // With a cutoff of 100, lists of 60 and then 50 bring the counter to 110, so 110 is recorded
    // and the counter returns to zero.
    if (msgCounter >= cutoffMessageCountBeforeAuditing) {
      updateAuditStoreAndResetCounter()
    }
    send(ref)
  }

  var msgCounter: Int = 0

  override def flush() {
    if (msgCounter > 0) {
      updateAuditStoreAndResetCounter()
    }
  }

  override def stop = {
    // Flushing before the parent stops keeps a partial count from being lost at shutdown.
    flush()
    super.stop
  }
}
