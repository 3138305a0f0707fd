/*
 * Holds the settings shared by all source types as an immutable case class with defaults, plus
 * merging, copying and validation. withCollectorDefaults fills unset category, description, host
 * name and time zone from the collector and merges fields. deepCopy duplicates nested objects.
 * validate joins name, timestamp, multi-line and filter checks with +++.
 */
package com.quavenor.collector.canonical

import java.util.TimeZone

import com.quavenor.collector.canonical.reflect.ReflectionHelper
import com.quavenor.collector.canonical.thirdparty.ThirdPartyRef
import com.quavenor.interchange.types.{CollectorId, SourceId}
import com.quavenor.util.collector.StringValidators
import com.quavenor.util.types.{Metadata, Version}
import com.quavenor.util.validation.ValidationNel
import com.quavenor.util.validation.ValidationNel.ValidateWrapper

case class SourceBaseProperties(
                                 id: SourceId = Source.UndefinedSourceId,
                                 version: Version = Source.UndefinedVersion,
                                 metadata: Option[Metadata] = None,
                                 collectorId: CollectorId,
                                 name: String,
                                 category: Option[String] = None,
                                 description: Option[String] = None,
                                 hostName: Option[String] = None,
                                 charsetName: String = Source.DefaultCharsetName,
                                 timestampParsing: Boolean = Source.DefaultTimestampParsing,
                                 timestampFormat: Option[String] = None,
                                 timestampFormats: List[TimestampFormat] = List.empty,
                                 multiLineProcessing: Boolean = Source.DefaultMultiLineProcessing,
                                 multiLineBoundaryRegex: Option[String] = None,
                                 forceTimeZone: Boolean = Source.DefaultForceTimeZone,
                                 timeZone: Option[TimeZone] = None,
                                 filters: List[Filter] = List.empty,
                                 cutoffTimestamp: Long = Source.DefaultCutoffTimestamp,
                                 thirdPartyRef: Option[ThirdPartyRef] = None,
                                 contentType: Option[ContentType] = None,
                                 fields: Map[String, String] = Map.empty,
                                 dryRunMode: Boolean = Source.DefaultDryRunMode,
                                 dryRunPeriod: Option[Long] = None,
                                 hashAlgorithm: Option[HashAlgorithmEnum.HashAlgorithm] = None
                               ) {

  import ValidationDSL._

  def withCollectorDefaults(collectorProperties: CollectorBaseProperties): SourceBaseProperties = {
    // Returns the first defined option in argument order, or None if all are empty.
    def firstNonEmpty[A](options: Option[A]*): Option[A] = options.flatten.headOption

    // select first non None TimeZone value
    val newTimeZone =
      // The collector's zone is wrapped in Some, so the resulting time zone is always Some.
      firstNonEmpty(timeZone, Some(collectorProperties.timeZone))

    val newCategory =
      firstNonEmpty(category, collectorProperties.category)

    val newDescription =
      firstNonEmpty(description, collectorProperties.description)

    val newHostName =
      firstNonEmpty(hostName, collectorProperties.hostName)

    // merge fields with source values overriding collector fields with the same key
    val newFields =
      // For example, collector Map(env -> prod, team -> a) and source Map(env -> dev) merge to
      // Map(env -> dev, team -> a).
      collectorProperties.fields ++ fields

    // Only these five fields change and everything else is kept. Calling it again with the same
    // collector gives the same result, because filled values now win in firstNonEmpty and
    // re-merging fields changes nothing.
    copy(
      category = newCategory,
      description = newDescription,
      hostName = newHostName,
      timeZone = newTimeZone,
      fields = newFields
    )
  }

  /**
   * Metadata, filters, content type and timestamp formats go through ReflectionHelper.copyObject,
   * and the third-party reference through its own deepCopy. The fields map, timeZone and all other
   * values are carried over by the plain case-class copy.
   */
  def deepCopy: SourceBaseProperties = {
    copy(
      metadata = metadata.map(ReflectionHelper.copyObject),
      filters = filters.map(ReflectionHelper.copyObject),
      thirdPartyRef = thirdPartyRef.map(_.deepCopy),
      contentType = contentType.map(ReflectionHelper.copyObject),
      timestampFormats = timestampFormats.map(ReflectionHelper.copyObject))
  }

  def validate: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    def isNameValid =
      name.trim.nonEmpty

    def areMultiLineSettingsValid =
      // A boundary regex is allowed only when multi-line processing is on; with processing off it
      // must be None.
      multiLineProcessing || multiLineBoundaryRegex.isEmpty

    def isTimestampFormatValid =
      // forall makes an absent legacy format pass; the entries of timestampFormats are checked
      // separately by Source.areTimestampFormatsValid.
      timestampFormat.forall(StringValidators.isValidTimestamp)

    def isBoundaryRegexValid =
      multiLineBoundaryRegex.forall(s => StringValidators.validateRegex(s).isSuccess)

    def areFiltersValid = {
      isFilterNameUnique +++
        filters.map(f => f.validate).fold(().success)((a, b) => a +++ b)
    }

    isNameValid.orElse(InvalidSourceName(name)) +++
      Source.areTimestampSettingsValid(timestampParsing, timestampFormat, timestampFormats) +++
      areMultiLineSettingsValid.orElse(InvalidMultiLineSettings(multiLineProcessing, multiLineBoundaryRegex)) +++
      isTimestampFormatValid.orElse(InvalidTimestampFormat(timestampFormat.get)) +++
      isBoundaryRegexValid.orElse(InvalidMultiLineRegex(multiLineBoundaryRegex.get)) +++
      areFiltersValid +++
      Source.areTimestampFormatsValid(timestampFormats)
  }

  def isFilterNameUnique: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    // Groups filters by name and fails if any name occurs more than once. Names are compared
    // exactly, so "a" and "A" are distinct, and an empty list passes.
    filters.groupBy(_.name).forall(filterMap => filterMap._2.length == 1)
      .orElse(FilterNameNotUnique)
  }
}
