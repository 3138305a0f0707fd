/*
 * Delivers quota responses to listeners registered per resource type. A response is either an ack
 * carrying the time until the next request or an error carrying an error type. The management
 * trait keeps a mutable set of listeners and an immutable lookup map grouped by resource type,
 * rebuilding the map on every add or remove. Registration changes and event dispatch all lock the
 * same object, so dispatch never sees a half-updated map.
 */
package com.quavenor.collector.quota

import com.quavenor.interchange.collector.quota.QuotaErrorType.QuotaErrorType
import com.quavenor.interchange.collector.quota.ResourceType.ResourceType

import scala.collection.mutable

sealed abstract class QuotaResponse(val requestId: Long, val resourceType: ResourceType)

case class QuotaUsageAck(
    override val requestId: Long,
    override val resourceType: ResourceType,
    timeUntilNextRequest: Long
) extends QuotaResponse(requestId, resourceType)

case class QuotaUsageError(
    override val requestId: Long,
    override val resourceType: ResourceType,
    errorType: QuotaErrorType
) extends QuotaResponse(requestId, resourceType)

trait QuotaEventsListenerManagement {
  private val listeners = mutable.HashSet[QuotaEventsListener]()
  /**
   * The empty-set default lets dispatch for a resource type with no listeners do nothing instead
   * of throwing on a missing key.
   */
  private var listenerMap = Map.empty[ResourceType, Iterable[QuotaEventsListener]].withDefaultValue(Set.empty)

  private def rebuildListenerMap: Unit = {
    // Recomputes the whole grouping from the set; for example, two listeners for type A and one
    // for B give A -> {l1, l2} and B -> {l3}.
    listenerMap = listeners.groupBy(_.resourceType).withDefaultValue(Set.empty)
  }

  def addQuotaEventsListener(listener: QuotaEventsListener): Unit = this.synchronized {
    listeners.add(listener)
    rebuildListenerMap
  }

  def removeQuotaEventsListener(listener: QuotaEventsListener): Unit = this.synchronized {
    // Removing a listener that was never added leaves the set unchanged, but the map is still
    // rebuilt.
    listeners.remove(listener)
    rebuildListenerMap
  }

  /**
   * Listener callbacks run while the lock is held, so other threads' registrations and dispatches
   * wait until every callback returns.
   */
  def fireQuotaEvent(quotaGranted: QuotaUsageAck): Unit = this.synchronized {
    listenerMap(quotaGranted.resourceType) foreach (_.onQuotaUsageAck(quotaGranted))
  }

  def fireQuotaErrorEvent(grantError: QuotaUsageError): Unit = this.synchronized {
    listenerMap(grantError.resourceType) foreach (_.onQuotaUsageError(grantError))
  }
}

trait QuotaEventsListener {
  def resourceType: ResourceType

  def onQuotaUsageAck(grantResponse: QuotaUsageAck): Unit

  def onQuotaUsageError(error: QuotaUsageError): Unit
}
