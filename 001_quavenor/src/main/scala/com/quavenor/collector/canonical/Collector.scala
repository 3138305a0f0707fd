/*
 * Models a collector as shared base properties wrapped by one of two concrete kinds, installed or
 * hosted, with Collector's accessors reading through to base. The companion holds -1 sentinels
 * used as defaults for unassigned fields, and decides ephemerality by kind. IngestStatus turns a
 * budget action into normal or draining log ingest. Replacing properties goes through withBase,
 * which rebuilds the same concrete kind so its own fields carry over.
 */
package com.quavenor.collector.canonical

import java.util.TimeZone

import com.quavenor.budget.BudgetActionType.BudgetActionType
import com.quavenor.collector.canonical.IngestStatus.Status
import com.quavenor.interchange.collector.{CollectorSubtype, SyncMode}
import com.quavenor.interchange.collector.CollectorSubtype.CollectorSubtype
import com.quavenor.interchange.types.CollectorId
import com.quavenor.util.types.{CustomerId, Metadata, UserId, Version}

class Collector(val base: CollectorBaseProperties) {
  def id: CollectorId = base.id
  def version: Version = base.version
  def metadata: Option[Metadata] = base.metadata
  /**
   * These four metadata accessors all give None when base has no metadata.
   */
  def createdAt: Option[Long] = base.metadata.map(_.createdAt)
  def modifiedAt: Option[Long] = base.metadata.map(_.modifiedAt)
  def createdBy: Option[UserId] = base.metadata.map(_.createdBy)
  def modifiedBy: Option[UserId] = base.metadata.map(_.modifiedBy)
  def customerId: CustomerId = base.customerId
  def name: String = base.name
  def hostName: Option[String] = base.hostName
  def timeZone: TimeZone = base.timeZone
  def category: Option[String] = base.category
  def description: Option[String] = base.description
  def logIngestStatus: IngestStatus.Status = base.logIngestStatus
  def fields: Map[String,String] = base.fields

  /**
   * Relies on each kind's case-class copy, so an InstalledCollector keeps its ephemeral flag,
   * targetCpu, sync mode and subtype while only base changes; a bare Collector or any other
   * subclass reaches the throw.
   */
  def withBase(base: CollectorBaseProperties): Collector = {
    this match {
      case ic: InstalledCollector => ic.copy(base = base)
      case hc: HostedCollector => hc.copy(base = base)
      case _ => throw new IllegalArgumentException("Unexpected collector type " + this)
    }
  }
}

object Collector {

  /**
   * CollectorBaseProperties defaults id and version to these -1 sentinels.
   */
  val UndefinedCollectorId = CollectorId(-1L)

  val UndefinedCustomerId = CustomerId(-1L)

  val UndefinedVersion = Version(-1L)

  val InitialVersion = Version(0L)

  val UndefinedUserId = UserId(-1L)

  val DefaultTimeZone = TimeZone.getTimeZone("UTC")

  /**
   * Only an InstalledCollector with its flag set gives true; every other kind gives false.
   */
  def isEphemeral(collector: Collector): Boolean = {
    collector match {
      case ic: InstalledCollector => ic.ephemeral
      case _ => false
    }
  }
}

object IngestStatus extends Enumeration {
  type Status = Value

  val Normal, Draining = Value

  /**
   * DropAction is the only action that yields Draining; every other budget action gives Normal.
   */
  def toIngestStatus(actionType: BudgetActionType): Status = { actionType match {
      case com.quavenor.budget.BudgetActionType.DropAction => IngestStatus.Draining
      case _ => IngestStatus.Normal
    }
  }
}

/**
 * Only customerId and name lack defaults, so CollectorBaseProperties(customerId = c, name = n)
 * gets id -1, version -1, UTC, Normal ingest status and no fields.
 */
case class CollectorBaseProperties(id: CollectorId = Collector.UndefinedCollectorId,
                                   version: Version = Collector.UndefinedVersion,
                                   metadata: Option[Metadata] = None,
                                   customerId: CustomerId,
                                   name: String,
                                   hostName: Option[String] = None,
                                   timeZone: TimeZone = Collector.DefaultTimeZone,
                                   category: Option[String] = None,
                                   description: Option[String] = None,
                                   logIngestStatus: Status = IngestStatus.Normal,
                                   fields: Map[String, String] = Map.empty)

/**
 * Defaults are no target CPU, UI sync mode and the Installed subtype; each auxiliary constructor
 * below supplies these same values for the arguments it omits.
 */
case class InstalledCollector(override val base: CollectorBaseProperties,
                              ephemeral: Boolean,
                              targetCpu: Option[Int] = None,
                              sourceSyncMode: SyncMode.SyncMode = SyncMode.UI,
                              installedCollectorSubtype: CollectorSubtype = CollectorSubtype.Installed) extends Collector(base) {
  // The auxiliary constructors leave base unset (null).
  def this(ephemeral: Boolean, targetCpu: Option[Int], sourceSyncMode: SyncMode.SyncMode, installedCollectorSubtype: CollectorSubtype) =
    this(null, ephemeral, targetCpu, sourceSyncMode, installedCollectorSubtype)

  def this(ephemeral: Boolean, targetCpu: Option[Int], sourceSyncMode: SyncMode.SyncMode) =
    this(null, ephemeral, targetCpu, sourceSyncMode, CollectorSubtype.Installed)

  def this(ephemeral: Boolean) =
    this(null, ephemeral, None, SyncMode.UI, CollectorSubtype.Installed)

  def this(ephemeral: Boolean, targetCpu: Option[Int]) =
    this(null, ephemeral, targetCpu, SyncMode.UI, CollectorSubtype.Installed)

  def this(ephemeral: Boolean, sourceSyncMode: SyncMode.SyncMode) =
    this(null, ephemeral, None, sourceSyncMode, CollectorSubtype.Installed)

  def this(ephemeral: Boolean, sourceSyncMode: SyncMode.SyncMode, installedCollectorSubtype: CollectorSubtype) =
    this(null, ephemeral, None, sourceSyncMode, installedCollectorSubtype)

}

case class HostedCollector(override val base: CollectorBaseProperties) extends Collector(base) {
  def this() = this(null)
}

/**
 * Time zone is an optional string here rather than a TimeZone, and targetCpu sits beside
 * base-level fields although on collectors only InstalledCollector carries it.
 */
case class OptionalCollectorProperties(hostName: Option[String] = None,
                                       timeZone: Option[String] = None,
                                       category: Option[String] = None,
                                       description: Option[String] = None,
                                       fields: Map[String,String] = Map.empty,
                                       targetCpu: Option[Int] = None)
