/*
 * Wraps a SourceBaseProperties in a Source whose accessors read through to it, and lets subclasses
 * add their own checks through validateImpl. validate joins base, charset, subclass, content-type
 * and universal-source filter checks with +++. withBase passes this source and a new base to
 * SourceReflectionHelper.copy, and withCollectorDefaults feeds it a base merged with the owning
 * collector. The companion holds the defaults and the timestamp checks that
 * SourceBaseProperties.validate calls.
 */
package com.quavenor.collector.canonical

import java.util.TimeZone

import com.quavenor.collector.canonical.ValidationDSL._
import com.quavenor.collector.canonical.json.{JsonCanonicalCentralBlueprint, JsonSourceSerializer}
import com.quavenor.collector.canonical.reflect.{Flags, SourceReflectionHelper}
import com.quavenor.collector.canonical.thirdparty.{CollectionServiceType, ThirdPartyRef}
import com.quavenor.interchange.types.{CollectorId, SourceId}
import com.quavenor.util.types.{Metadata, UserId, Version}
import com.quavenor.util.validation.{Success, ValidationNel}
import com.quavenor.util.validation.ValidationNel.ValidateWrapper
import org.json4s.native.JsonMethods.{compact, render}

class Source(val base: SourceBaseProperties) {

  //
  // Convenience methods to access base properties
  //

  def id: SourceId = base.id

  def version: Version = base.version

  def metadata: Option[Metadata] = base.metadata

  def createdAt: Option[Long] = base.metadata.map(_.createdAt)

  def modifiedAt: Option[Long] = base.metadata.map(_.modifiedAt)

  def createdBy: Option[UserId] = base.metadata.map(_.createdBy)

  def modifiedBy: Option[UserId] = base.metadata.map(_.modifiedBy)

  def collectorId: CollectorId = base.collectorId

  def name: String = base.name

  def category: Option[String] = base.category

  def description: Option[String] = base.description

  def hostName: Option[String] = base.hostName

  def charsetName: String = base.charsetName

  def timestampParsing: Boolean = base.timestampParsing

  def timestampFormat: Option[String] = base.timestampFormat

  def timestampFormats: List[TimestampFormat] = base.timestampFormats

  def multiLineProcessing: Boolean = base.multiLineProcessing

  def multiLineBoundaryRegex: Option[String] = base.multiLineBoundaryRegex

  def forceTimeZone: Boolean = base.forceTimeZone

  def timeZone: Option[TimeZone] = base.timeZone

  def hashAlgorithm: Option[HashAlgorithmEnum.HashAlgorithm] = base.hashAlgorithm

  def filters: List[Filter] = base.filters

  def cutoffTimestamp: Long = base.cutoffTimestamp

  def thirdPartyRef: Option[ThirdPartyRef] = base.thirdPartyRef

  /**
   * An explicit contentType wins. Otherwise the third-party reference's collection service type is
   * converted to its string name, giving None when neither is set.
   */
  def contentType: Option[ContentType] =
    base.contentType.orElse(
      thirdPartyRef.flatMap(_.contentType).map(st => ContentType(CollectionServiceType.collectionServiceType2String(st)))
    )

  def fields: Map[String, String] = base.fields

  /**
   * False when there is no content type; only metric-set names count, so Otlp is treated as
   * metrics here.
   */
  def isMetrics: Boolean = contentType.exists(c => ContentTypeLookup.isMetrics(c.contentType))

  def sendingHeartbeats: Boolean = true

  //
  // Convenience methods used by the model
  //

  def withBase(base: SourceBaseProperties): Source =
    SourceReflectionHelper.copy(this, base)

  def withCollectorDefaults(collector: Collector): Source =
    withBase(base.withCollectorDefaults(collector.base))

  //
  // Validation
  //

  final def validate: ValidationNel[CollectorStoreValidationFailure, Unit] =
    // The order of terms only fixes the order in which results are joined; all five checks are
    // evaluated.
    base.validate +++
      charsetValidation +++
      validateImpl +++
      contentTypeValidation +++
      validateUniversalSourceFilterRegexp

  /**
   * Applies the stricter hash and mask regex check only when the runtime type is UniversalSource.
   * Include, exclude and forward filters, and all other sources, give success, and an empty filter
   * list folds to ().success.
   */
  private def validateUniversalSourceFilterRegexp: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    this match {
      case _: UniversalSource =>
        filters.map {
          case filter@(_: HashFilter | _: MaskFilter) => filter.validateHashAndMaskRegexp
          case _ => Success(())
        }.fold(().success)(_ +++ _)
      case _ => Success(())
    }
  }

  protected def validateImpl: ValidationNel[CollectorStoreValidationFailure, Unit] = Success(())

  /**
   * Only "UTF-8" passes; the comparison is case-sensitive, so "utf-8" fails with
   * InvalidCharsetName.
   */
  protected def charsetValidation: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    (charsetName == Source.DefaultCharsetName).orElse(InvalidCharsetName(charsetName))
  }

  protected def contentTypeValidation: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    // Unions every lookup set with Rum and Universal (KinesisMetric, KinesisLog and Otlp are
    // already in the sets). Because -- has the same precedence as ++ and groups left, the refused
    // set is subtracted from the whole union.
    val validContentTypes = ContentTypeLookup.logTypes ++
      ContentTypeLookup.metricTypes ++
      ContentTypeLookup.traceTypes ++
      Set(ContentTypeEnum.KinesisMetric) ++
      Set(ContentTypeEnum.KinesisLog) ++
      Set(ContentTypeEnum.Rum) ++
      Set(ContentTypeEnum.Otlp) ++
      Set(ContentTypeEnum.Universal) --
      ContentTypeLookup.invalidContentTypesForSourceCreation

    // A missing content type passes; only a present one must be in the set.
    contentType match {
      case Some(content) =>
        (validContentTypes.contains(content.contentType))
          .orElse(InvalidContentType(content.contentType))
      case None =>
        ().successNel
    }
  }

  /**
   * Renders the source as compact JSON through JsonSourceSerializer with the central blueprint and
   * user serialization flags, rather than a field dump.
   */
  override def toString: String = {
    val maskedSource = new JsonSourceSerializer(
      JsonCanonicalCentralBlueprint, Flags.UserSerialization, Flags.UserDeserialization, () => true
    ).serialize(this)

    compact(render(maskedSource))
  }
}

object Source {
  val DefaultCharsetName = "UTF-8"
  /**
   * -1 marks a source with no id or version yet; SourceBaseProperties uses these as defaults.
   */
  val UndefinedSourceId = SourceId(-1L)
  val UndefinedVersion = Version(-1L)

  // Defaults
  val DefaultTimestampParsing = true
  val DefaultMultiLineProcessing = true
  val DefaultForceTimeZone = false
  val DefaultCutoffTimestamp: Long = 0L
  val DefaultDryRunMode = false

  val DefaultHashAlgorithm = HashAlgorithmEnum.md5

  /**
   * Passes when no format is set at all. Otherwise parsing must be on and timestampFormats
   * non-empty, and a legacy timestampFormat must equal a single locator-less entry: Some("yyyy")
   * with List(TimestampFormat("yyyy", None)) passes, while the same legacy value with two entries,
   * or with none, fails.
   */
  def areTimestampSettingsValid(
                                 timestampParsing: Boolean,
                                 timestampFormatOpt: Option[String],
                                 timestampFormats: List[TimestampFormat]): ValidationNel[CollectorStoreValidationFailure, Unit] = {
    def validateBackwardCompatibility: Boolean = {
      if (timestampFormats.size == 1 && timestampFormats.head.locator.isEmpty && timestampFormatOpt.nonEmpty) {
        timestampFormatOpt.get == timestampFormats.head.format
      } else if (timestampFormatOpt.isEmpty) true
      else false
    }

    def validateTimestampSettings: Boolean = {
      if (timestampFormatOpt.isEmpty && timestampFormats.isEmpty) true
      else if (!timestampParsing || timestampFormats.isEmpty) false
      else if (!validateBackwardCompatibility) false
      else true
    }
    validateTimestampSettings.orElse(
      InvalidTimestampSettings(timestampParsing, timestampFormatOpt, timestampFormats))
  }

  /**
   * Validates each format and joins the results with +++; an empty list is a success.
   */
  def areTimestampFormatsValid(timestampFormats: List[TimestampFormat]):
  ValidationNel[CollectorStoreValidationFailure, Unit] = {
    timestampFormats
      .map(_.validate)
      .fold(().success)((a,b) => a +++ b)
  }

  /**
   * @return we can check the length of cutoffTimestamp to identify whether it's in seconds
   *         if yes then change to milliseconds
   */
  def getCanonicalCutoffTimestamp(timestamp: Option[Long]): Option[Long] = {
    // A value of exactly 10 characters is read as seconds and scaled to milliseconds, for example
    // 1234567890 becomes 1234567890000; other lengths pass through unchanged.
    timestamp match {
      case Some(time) if time.toString.length == 10 => Some(time * 1000)
      case others => others
    }
  }
}
