/*
 * Adds copy-and-stamp helpers to collectors and sources through implicit classes, and supplies
 * fixed sample collectors. CollectorSugar gets its clock from TimeSource's `now`, which stamps
 * metadata. `forCreation` resets ids and versions, while `forUpdate` bumps the version and
 * refreshes only the update stamp. Each helper copies the `base`, rebuilds the object through
 * `withBase` and casts it back to the caller's type. TestCollector mixes the trait in and offers
 * ready-made installed, hosted, ephemeral and OTC collectors that share one metadata value.
 */
package com.quavenor.collector.canonical.reflect.samples

import java.util.TimeZone

import com.quavenor.collector.canonical.IngestStatus.Status
import com.quavenor.collector.canonical.reflect.SourceReflectionHelper
import com.quavenor.collector.canonical.thirdparty.{ThirdPartyRef, ThirdPartyLocator}
import com.quavenor.collector.canonical.{HostedCollector, ContentType, CollectorBaseProperties, Collector, Filter, InstalledCollectorStatus, InstalledCollector, Source, TimestampFormat}
import com.quavenor.interchange.collector.CollectorSubtype
import com.quavenor.interchange.types.{SourceId, CollectorId}
import com.quavenor.util.collector.CollectorVersion
import com.quavenor.util.time.TimeSource
import com.quavenor.util.types.{Metadata, CustomerId, Version, UserId}

trait CollectorSugar extends TimeSource {
  /**
   * Its `Nothing` result type lets it sit inside `getOrElse`, so a missing metadata value aborts
   * an update instead of inventing one.
   */
  private def throwMissingMetadata(): Nothing = throw new IllegalStateException("Cannot prepare for update if resource lacks metadata")

  /**
   * Fills both the creation and update slots from `now`, and falls back to
   * `Collector.UndefinedUserId` when no user is given.
   */
  private def newMetadata(userId: Option[UserId]): Metadata =
    Metadata(now, userId.getOrElse(Collector.UndefinedUserId).id, now, userId.getOrElse(Collector.UndefinedUserId).id)

  /**
   * Keeps the first two fields (`createdAt`, `createdBy`) and replaces the last two with `now` and
   * the given or undefined user.
   */
  private def updateMetadata(metadata: Metadata, userId: Option[UserId]): Metadata =
    Metadata(metadata.createdAt, metadata.createdBy, now, userId.getOrElse(Collector.UndefinedUserId).id)

  /**
   * A `None` here throws IllegalStateException, so only objects that already carry metadata can go
   * through `forUpdate`.
   */
  private def updateMetadata(metadata: Option[Metadata], userId: Option[UserId]): Metadata =
    updateMetadata(metadata.getOrElse(throwMissingMetadata()), userId)

  implicit class RichCollector[T <: Collector](collector: T) {
    /**
     * With `blankId` true, the id becomes undefined and metadata is fresh. With `blankId` false
     * and id 5, id 5 and the existing metadata (possibly `None`) are kept. With `blankId` false
     * and an undefined id, fresh metadata is made. In every case the version resets to
     * `InitialVersion` and the customer is replaced.
     */
    def forCreation(customerId: CustomerId, userId: Option[UserId] = None, blankId: Boolean = true): T = collector.withBase(
      collector.base.copy(
        id = if (blankId) Collector.UndefinedCollectorId else collector.id,
        version = Collector.InitialVersion,
        metadata =
          Some(newMetadata(userId))
            .filter(_ => blankId || collector.id == Collector.UndefinedCollectorId)
            .orElse(collector.metadata),
        customerId = customerId
      )
    ).asInstanceOf[T]

    /**
     * Increments the version with `inc` and restamps the update fields. It throws when the base
     * has no metadata.
     */
    def forUpdate(userId: Option[UserId] = None): T = collector.copy(
      version = collector.version.inc,
      metadata = Some(updateMetadata(collector.base.metadata, userId))
    )

    def withVersion(newVersion: Version): T =
      collector.withBase(collector.base.copy(version = newVersion)).asInstanceOf[T]

    def withId(newId: CollectorId): T =
      collector.withBase(collector.base.copy(id = newId)).asInstanceOf[T]

    /**
     * Every parameter defaults to the current value, so callers name only the fields to change;
     * the result is rebuilt from a copied `base` and cast to T.
     */
    def copy(id: CollectorId = collector.id,
             version: Version = collector.version,
             name: String = collector.name,
             customerId: CustomerId = collector.customerId,
             description: Option[String] = collector.description,
             category: Option[String] = collector.category,
             hostName: Option[String] = collector.hostName,
             metadata: Option[Metadata] = collector.base.metadata,
             logIngestStatus: Status = collector.base.logIngestStatus,
             fields: Map[String, String] = collector.base.fields): T =
      collector.withBase(collector.base.copy(id = id, version = version, name = name, customerId = customerId,
        description = description, category = category, hostName = hostName, metadata = metadata,
        logIngestStatus = logIngestStatus, fields = fields)).asInstanceOf[T]
  }

  /**
   * Mirrors RichCollector for sources, using the same `withBase` rebuild and cast.
   */
  implicit class RichSource[T <: Source](source: T) {
    def copy(id: SourceId = source.id,
             version: Version = source.version,
             metadata: Option[Metadata] = source.base.metadata,
             collectorId: CollectorId = source.collectorId,
             name: String = source.name,
             category: Option[String] = source.category,
             description: Option[String] = source.description,
             hostName: Option[String] = source.hostName,
             charsetName: String = source.charsetName,
             timestampParsing: Boolean = source.timestampParsing,
             timestampFormat: Option[String] = source.timestampFormat,
             timestampFormats: List[TimestampFormat] = source.timestampFormats,
             multiLineProcessing: Boolean = source.multiLineProcessing,
             multiLineBoundaryRegex: Option[String] = source.multiLineBoundaryRegex,
             forceTimeZone: Boolean = source.forceTimeZone,
             timeZone: Option[TimeZone] = source.timeZone,
             filters: List[Filter] = source.filters,
             cutoffTimestamp: Long = source.cutoffTimestamp,
             thirdPartyRef: Option[ThirdPartyRef] = source.thirdPartyRef,
             contentType: Option[ContentType] = source.contentType,
             fields: Map[String, String] = source.fields): T =
      source.withBase(source.base.copy(id = id, version = version, metadata = metadata, collectorId = collectorId,
        name = name, category = category, description = description, hostName = hostName, charsetName = charsetName,
        timestampParsing = timestampParsing, timestampFormat = timestampFormat, timestampFormats = timestampFormats,
        multiLineProcessing = multiLineProcessing, multiLineBoundaryRegex = multiLineBoundaryRegex,
        forceTimeZone = forceTimeZone, timeZone = timeZone, filters = filters, cutoffTimestamp = cutoffTimestamp,
        thirdPartyRef = thirdPartyRef, contentType = contentType, fields = fields)).asInstanceOf[T]

    /**
     * Follows the same id and metadata rules as the collector version, but attaches the source to
     * `collectorId`; the version still comes from `Collector.InitialVersion`.
     */
    def forCreation(collectorId: CollectorId, userId: Option[UserId] = None, blankId: Boolean = true): T =
      source.copy(
        id = if (blankId) Source.UndefinedSourceId else source.id,
        version = Collector.InitialVersion,
        metadata =
          Some(newMetadata(userId))
            .filter(_ => blankId || source.id == Source.UndefinedSourceId)
            .orElse(source.metadata),
        collectorId = collectorId
      )

    /**
     * Like the collector version, this throws IllegalStateException when the source base lacks
     * metadata.
     */
    def forUpdate(userId: Option[UserId] = None): T = source.copy(
      version = source.version.inc,
      metadata = Some(updateMetadata(source.base.metadata, userId))
    )

    def withVersion(newVersion: Version): T =
      source.copy(
        version = newVersion
      )

    /**
     * Compatibility is decided only from the runtime classes of the source and the collector,
     * never from field values.
     */
    def canInsertInto(collector: Collector): Boolean = {
      SourceReflectionHelper.canInsertInto(source.getClass, collector.getClass)
    }

    /**
     * Replaces any existing reference. An empty `locators` gives `Some(ThirdPartyRef(Nil))`, not
     * `None`.
     */
    def withLocators(locators: Iterable[ThirdPartyLocator]): T = {
      source.copy(thirdPartyRef = Some(ThirdPartyRef(locators.toList)))
    }

    /**
     * A source without a third-party reference yields an empty list.
     */
    def locators: List[ThirdPartyLocator] = {
      source.thirdPartyRef.toList.flatMap(_.resources)
    }
  }
}

object TestCollector extends CollectorSugar {

  /**
   * Fixed numbers keep the metadata equal across every sample below, so tests can compare it
   * directly.
   */
  val TestMetadata = Metadata(1, 2, 3, 4)
  val TestInstalledCollector =
    InstalledCollector(CollectorBaseProperties(id = 1, metadata = Some(TestMetadata),
      customerId = 2, name = "name"), ephemeral = false)
  /**
   * Customer 2 and collector id 1 match the installed sample's customer and id.
   */
  val TestHostedCollector = getTestHostedCollector(2, 1)
  /**
   * `lastSeenAlive` is read from the wall clock once, when the object is initialised, not from
   * TimeSource.
   */
  val TestStatus = InstalledCollectorStatus(CollectorVersion("19.54-12"),
    Some("1.0"), Some("Linux"), Some("x86-64"), lastSeenAlive = System.currentTimeMillis)

  /**
   * Builds a new instance equal to `TestInstalledCollector` on each call, so callers can't share
   * one value by accident.
   */
  def getDefault = {
    InstalledCollector(CollectorBaseProperties(id = 1, metadata = Some(TestMetadata),
      customerId = 2, name = "name"), ephemeral = false)
  }

  /**
   * Matches on the exact class, so any other class, including a subclass, reaches the throw. The
   * two matches return the shared sample vals.
   */
  def getCollectorFromClass(clazz: Class[_ <: Collector]): Collector = clazz match {
    case i if i == classOf[InstalledCollector] => TestInstalledCollector
    case h if h == classOf[HostedCollector] => TestHostedCollector
    case default => throw new IllegalStateException(s"Unexpected collector type $default")
  }

  /**
   * This sample is the installed sample with `ephemeral` set to true.
   */
  def getEphemeralCollector(): Collector = {
    InstalledCollector(CollectorBaseProperties(id = 1, metadata = Some(TestMetadata),
      customerId = 2, name = "name"), ephemeral = true)
  }

  /**
   * This sample is ephemeral like the one above and also sets the OTC subtype.
   */
  def getOtcCollector(): Collector = {
    InstalledCollector(CollectorBaseProperties(id = 1, metadata = Some(TestMetadata),
      customerId = 2, name = "name"), ephemeral = true, installedCollectorSubtype = CollectorSubtype.OTC)
  }

  /**
   * The host name, category, description and New York time zone are fixed, so only the customer,
   * id and name vary.
   */
  def getTestHostedCollector(customerId: CustomerId, collectorId: CollectorId, name: String = "name") = {
    HostedCollector(CollectorBaseProperties(id = collectorId, name = name,
      metadata = Some(TestMetadata), customerId = customerId,
      hostName = Some("a_hostname"), timeZone = TimeZone.getTimeZone("America/New_York"),
      category = Some("a_category"), description = Some("a_description")))
  }
}
