/*
 * Keeps the latest health status of each tracker identity, grouped by blade, in a two-level
 * concurrent map. registerHealthStatus records a status and logs it only when it changes.
 * getAndClearBladeHealthStatuses turns every blade into a BladeHealthStatuses entry and then
 * empties the map. The read-write lock lets registrations run alongside each other but keeps them
 * out of that snapshot-and-clear step.
 */
package com.quavenor.collector.blade

import com.quavenor.collector.health.tracker.model.InstalledCollectorTrackerIdentity
import com.quavenor.interchange.collector.v1.{BladeHealthStatuses, HealthStatus}
import com.quavenor.util.log.Logging
import java.util.concurrent.locks.ReentrantReadWriteLock

import com.quavenor.interchange.types.SourceId
import org.digitalresearch.avrox.util.ListArray

import scala.jdk.CollectionConverters._
import scala.collection.concurrent.TrieMap

class LocalBladeHealthStatusManager extends Logging {
  /**
   * The outer key is the blade and the inner key is the identity's immutable string, so
   * registering the same identity again replaces its earlier status.
   */
  private val healthStatusMap = TrieMap[BladeKey, TrieMap[String, HealthStatus]]()
  // Registrations share the read lock; get-and-clear takes the write lock so no update is lost in between.
  private val mapUpdateLock = new ReentrantReadWriteLock()

  /**
   * Builds one BladeHealthStatuses per blade from its inner map's values, without locking or
   * clearing; an empty map gives an empty list.
   */
  def getBladeHealthStatuses: ListArray[BladeHealthStatuses] = {
    val bladeHealthStatuses = new ListArray[BladeHealthStatuses](healthStatusMap.size, BladeHealthStatuses.SCHEMA$)

    healthStatusMap.foreach { case (bladeKey, bladeHealthStatusMap) =>
      bladeHealthStatuses.add(
        BladeHealthStatuses.newBuilder()
          .setBladeId(bladeKey.bladeId)
          .setBladeName(bladeKey.bladeName)
          .setBladeStatuses(bladeHealthStatusMap.values.toList.asJava)
          .build()
      )
    }
    bladeHealthStatuses
  }

  def registerHealthStatus(bladeId: Long, bladeName: String, identifier: InstalledCollectorTrackerIdentity, isHealthy: Boolean): Unit = {
    val bladeKey = BladeKey(bladeId, bladeName)

    try {
      mapUpdateLock.readLock().lock()

      // Read before the put so the log can compare the old state with the new one.
      val previousState = getHealthStatus(bladeId, bladeName, identifier)

      logHealthUpdated(bladeKey, previousState, isHealthy)

      // getOrElseUpdate keeps an inner map that another registration for the same blade may have just
      // created; the read lock lets such registrations run together.
      healthStatusMap.getOrElseUpdate(bladeKey, new TrieMap()).put(identifier.toImmutableString, identifier.toHealthStatus(isHealthy))
    } finally {
      mapUpdateLock.readLock().unlock()
    }
  }

  /**
   * Returns None when either the blade or the identity has no entry; otherwise returns that
   * identity's last recorded flag.
   */
  def getHealthStatus(bladeId: Long, bladeName: String, identity: InstalledCollectorTrackerIdentity): Option[Boolean] = {
    val bladeKey = BladeKey(bladeId, bladeName)
    healthStatusMap.get(bladeKey) match {
      case None => None
      case Some(bladeHealthStatusMap) => bladeHealthStatusMap.get(identity.toImmutableString) match {
        case Some(healthStatus) => Some(healthStatus.getIsHealthy)
        case None => None
      }
    }
  }

  def getAndClearBladeHealthStatuses: ListArray[BladeHealthStatuses] = {
    try {
      mapUpdateLock.writeLock().lock()
      val bladeHealthStatuses = getBladeHealthStatuses
      healthStatusMap.clear()
      bladeHealthStatuses
    } finally  {
      mapUpdateLock.writeLock().unlock()
    }
  }

  /**
   * Drops the statuses of every identity under this blade at once.
   */
  def clearHealthStatus(bladeId: Long, bladeName: String): Unit = {
    val bladeKey = BladeKey(bladeId, bladeName)
    healthStatusMap.remove(bladeKey)
  }

  private def logHealthUpdated(bladeKey: BladeKey, previousState: Option[Boolean], newState: Boolean) = {
    // We don't want to log when nothing has changed.
    if (!previousState.contains(newState)) {
      if (previousState.isEmpty) {
        info(s"Marking health status for $bladeKey as $newState")
      } else {
        info(s"Marking health status for $bladeKey as $newState, previously ${previousState.get}")
      }
    }
  }
}

case class BladeKey(bladeId: Long, bladeName: String) {
  override def toString(): String = s"Blade:${new SourceId(bladeId)}:$bladeName"
}
