/*
 * Converts collector sources to and from json4s JObjects. Writing decomposes the base properties
 * with the third-party reference cleared, merges that reference back under "thirdPartyRef" using
 * ThirdPartyRefSerializer's own formats, then adds the source-specific properties and a
 * "sourceType" field. Reading requires "sourceType", uses it to pick the plain or Universal base
 * path, and hands every top-level value on as properties. Universal sources get their "config"
 * passwords masked after writing, and after reading a new universal source is reconciled with the
 * old one. The implicit formats, with filter type hints and custom serializers, serve every
 * Extraction call in the class.
 */
package com.quavenor.collector.canonical.json

import com.quavenor.collector.canonical.json.UniversalSourceSerializerUtil._
import com.quavenor.collector.canonical.reflect.blueprints.CentralBlueprint
import com.quavenor.collector.canonical.reflect.{DeserializationFlagSet, EmptySourceTypeException, SerializationFlagSet, SerializationMaterials, SourceSerializer}
import com.quavenor.collector.canonical.thirdparty.{AWSRoleBasedAuthentication, AwsInventoryPath, AwsMetadataPath, AwsXRayPath, AzureAuthentication, AzureBlobPathExpression, AzureClientSecretAuthentication, AzureEventHubAuthentication, AzureEventHubPath, AzureMetricsPath, CloudWatchPath, CollectionServiceType, GcpMetricsPath, GoogleAppsAuditPath, GoogleAppsChannelInfo, GoogleCloudAuthentication, GoogleCloudValidationDoc, KinesisLogPath, KinesisMetricPath, NoAuthentication, NoPathExpression, O365ChannelInfo, O365NotificationPath, OAuthAuthentication, RumPath, S3BucketAuthentication, S3BucketPathExpression, TagFilters, ThirdPartyLocator, ThirdPartyRef, ZoomAuthentication, service_account}
import com.quavenor.collector.canonical.{CollectorStoreValidationFailure, ExcludeFilter, ForwardFilter, HashFilter, IncludeFilter, MaskFilter, Source, SourceBaseProperties, UniversalSource}
import com.quavenor.util.log.Logging
import com.quavenor.util.validation.ValidationNel
import org.json4s._
import org.json4s.JsonDSL._
import org.json4s.ext.EnumNameSerializer

object JsonSourceSerializer {

  /**
   * Field in which FilterHints writes and reads the filter type hint.
   */
  val FilterTypePropertyName = "filterType"
  /**
   * Field that ThirdPartyRefSerializer uses for the type hint of third-party references.
   */
  val MiscTypePropertyName = "type"
  /**
   * Written last by serialize and required by deserializeIntoMaterials to pick the base extraction
   * path.
   */
  val SourceTypePropertyName = "sourceType"
  val ThirdPartyTypeFieldName = "thirdPartyRef"
  /**
   * Hint field that WatchPointChannelInfoSerializer uses to tell the channel info classes apart.
   */
  val WatchPointChannelPropertyName = "info"
  val CutoffTimePropertyName = "cutoffTimestamp"
  val ServiceTypePropertyName = "serviceType"
  val ContentTypePropertyName = "contentType"
  val AuthenticationTypePropertyName = "authentication"
  val HashAlgorithmPropertyName = "hashAlgorithm"

  /**
   * Classes that ThirdPartyRefSerializer can name with a short type hint in the "type" field; only
   * listed classes are covered by those hints.
   */
  val ThirdPartyRefTypes = List(classOf[GoogleAppsAuditPath], classOf[S3BucketPathExpression],
    classOf[S3BucketAuthentication], classOf[OAuthAuthentication], classOf[O365NotificationPath],
    classOf[AzureBlobPathExpression], classOf[AzureAuthentication], classOf[AzureEventHubAuthentication],
    classOf[AzureEventHubPath], classOf[AzureClientSecretAuthentication], classOf[AzureMetricsPath],
    classOf[CloudWatchPath], classOf[KinesisLogPath], classOf[KinesisMetricPath], classOf[AwsMetadataPath],
    classOf[AwsInventoryPath], classOf[AwsXRayPath], classOf[TagFilters], classOf[NoPathExpression],
    classOf[NoAuthentication], classOf[GcpMetricsPath], classOf[GoogleCloudAuthentication],
    classOf[GoogleCloudValidationDoc], classOf[AWSRoleBasedAuthentication], classOf[service_account],
    classOf[RumPath], classOf[ZoomAuthentication])

  val WatchPointChannelInfoTypes = List(classOf[O365ChannelInfo], classOf[GoogleAppsChannelInfo])

  /**
   * Classes that FilterHints can map back from a hint; a filter class missing here cannot be
   * resolved from its "filterType" value.
   */
  val FilterSubtypes = List(classOf[IncludeFilter], classOf[ExcludeFilter], classOf[MaskFilter],
    classOf[HashFilter], classOf[ForwardFilter])

}

class JsonSourceSerializer(
  blueprint: CentralBlueprint[String],
  serializationFlags: SerializationFlagSet,
  deserializationFlags: DeserializationFlagSet,
  useLatestSerializationVersion: () => Boolean = () => false)
  extends SourceSerializer[String](blueprint, serializationFlags, deserializationFlags, useLatestSerializationVersion) with Logging {

  /**
   * The concrete output type for the SourceSerializer base class: a JSON object.
   */
  type Output = JObject

  val EncodingFormat = "UTF-8"

  // Support polymorphic filter serialization for lists of filters
  case class FilterHints(hints: List[Class[_]]) extends TypeHints {
    import JsonSourceSerializer.FilterTypePropertyName

    /**
     * Makes json4s write and read the hint under "filterType".
     */
    override val typeHintFieldName = FilterTypePropertyName
    /**
     * Drops the last six characters of the simple name, whatever they are, so IncludeFilter gives
     * "Include" and MaskFilter gives "Mask".
     */
    def hintFor(clazz: Class[_]): Option[String] = Some(clazz.getSimpleName.dropRight("Filter".length))
    /**
     * Linear search that inverts hintFor over the listed classes; an unknown hint yields None, and
     * parent is not consulted.
     */
    def classFor(hint: String, parent: Class[_]) = hints find (hintFor(_) == Some(hint))
  }

  /**
   * Implicit so every Extraction call in this class uses it: lossless date format, filter hints,
   * and serializers for time zone, source id, port, content type and the hash algorithm enum by
   * name.
   */
  implicit val formats = new Formats {
    val dateFormat = org.json4s.DefaultFormats.lossless.dateFormat
    override val typeHints = FilterHints(JsonSourceSerializer.FilterSubtypes)
  } + new TimeZoneSerializer + new SourceIdSerializer + new PortSerializer + new ContentTypeSerializer + new EnumNameSerializer(com.quavenor.collector.canonical.HashAlgorithmEnum)

  /**
   * The cast assumes the base decomposes to a JSON object.
   */
  protected def serializeBaseWithoutThirdParty(base: SourceBaseProperties) = Extraction.decompose(base).asInstanceOf[JObject]

  /**
   * Same body as the method above, but the Universal path calls this one, so a subclass can
   * override the two separately.
   */
  protected def serializeUniversalBaseWithoutThirdParty(base: SourceBaseProperties) = Extraction.decompose(base).asInstanceOf[JObject]

  /**
   * The reference is cleared before decomposing so it is written only by ThirdPartyRefSerializer
   * with its "type" hints, then merged in as "thirdPartyRef"; with no reference the plain base is
   * returned.
   */
  def serializeBase(base: SourceBaseProperties) = {
    val serializedBaseWithoutRef = serializeBaseWithoutThirdParty(base.copy(thirdPartyRef = None))
    base.thirdPartyRef map { r => {
      val toMerge: JObject = JsonSourceSerializer.ThirdPartyTypeFieldName -> ThirdPartyRefSerializer.serialize(r)
      serializedBaseWithoutRef.merge(toMerge)
    }} getOrElse serializedBaseWithoutRef
  }

  /**
   * Universal counterpart of serializeBase, going through the Universal decompose hook.
   */
  protected def serializeUniversalBase(base: SourceBaseProperties) = {
    val serializedBaseWithoutRef = serializeUniversalBaseWithoutThirdParty(base.copy(thirdPartyRef = None))
    base.thirdPartyRef map { r => {
      val toMerge: JObject = JsonSourceSerializer.ThirdPartyTypeFieldName -> ThirdPartyRefSerializer.serialize(r)
      serializedBaseWithoutRef.merge(toMerge)
    }} getOrElse serializedBaseWithoutRef
  }

  /**
   * Whatever this yields for thirdPartyRef is replaced by deserializeBase whenever that field is
   * present.
   */
  protected def deserializeBaseWithoutThirdParty(base: JObject) = Extraction.extract[SourceBaseProperties](base)

  def deserializeBase(base: JObject) = {
    // JNothing when the field is absent, which decides below whether the reference is rebuilt.
    val thirdPartyRefJson = base \ JsonSourceSerializer.ThirdPartyTypeFieldName
    val extractedBase = deserializeBaseWithoutThirdParty(base)
    if (thirdPartyRefJson != JNothing) {
      extractedBase.copy(thirdPartyRef = Some(ThirdPartyRefSerializer.deserializeThirdPartyRef(thirdPartyRefJson)))
    } else {
      extractedBase
    }
  }

  protected def deserializeUniversalBaseWithoutThirdParty(base: JObject) = Extraction.extract[SourceBaseProperties](base)

  /**
   * Unlike deserializeBase, a missing "thirdPartyRef" leads to an attempt to build one from
   * config.authentication.
   */
  protected def deserializeUniversalBase(base: JObject) = {
    val thirdPartyRefJson = base \ JsonSourceSerializer.ThirdPartyTypeFieldName
    val extractedBase = deserializeUniversalBaseWithoutThirdParty(base)
    if (thirdPartyRefJson != JNothing) {
      extractedBase.copy(thirdPartyRef = Some(ThirdPartyRefSerializer.deserializeThirdPartyRef(thirdPartyRefJson)))
    } else {
      extractThirdPartyAuthFromUniversalBase(base, extractedBase)
    }
  }

  /**
   * A Map decomposes to a JSON object, so the cast holds for this input.
   */
  private def serializeSourceSpecificProperties(props: Map[String, Any]) = Extraction.decompose(props).asInstanceOf[JObject]

  /**
   * Only the "config" sub-object is masked and put back at the same path; field names come from
   * the source and behaviour from serializationFlags.
   */
  private def maskUniversalSourcePasswords(serializedSource: JObject, passwordFields: List[String]): JObject = {
    val maskedConfig = UniversalSourceSerializerUtil.maskUniversalSourcePasswords(serializedSource \ "config", passwordFields, serializationFlags)
    serializedSource.replace("config" :: Nil, maskedConfig).asInstanceOf[JObject]
  }

  /**
   * Masking applies only to a UniversalSource; all other sources return the base class's output as
   * is.
   */
  override def serialize(source: Source): Output = {
    val serializedSource = super.serialize(source)
    source match {
      case universalSource: UniversalSource => maskUniversalSourcePasswords(serializedSource, universalSource.passwordFields)
      case _ => serializedSource
    }
  }

  /**
   * Merge order is base, then source-specific properties, then sourceType; json4s merge keeps the
   * right-hand value for a clashing primitive field, so the given sourceType wins over any
   * same-named property.
   */
  protected def serialize(materials: SerializationMaterials[String]): JObject = {
    val SerializationMaterials(base, sourceSpecificProperties, sourceType) = materials
    // Exact, case-sensitive match; any other type takes the plain base path.
    val baseJson = if ("Universal" == sourceType) {
      serializeUniversalBase(base)
    } else {
      serializeBase(base)
    }
    val sourceSpecificJson = serializeSourceSpecificProperties(sourceSpecificProperties)
    val typeJson: JObject = (JsonSourceSerializer.SourceTypePropertyName -> sourceType)

    baseJson.merge(sourceSpecificJson).merge(typeJson)
  }

  /**
   * Only when both the new and the old source are universal does the helper get them with the
   * deserialization flags; every other pairing passes through unchanged.
   */
  override def deserializeInto(output: Output, source: Source): ValidationNel[CollectorStoreValidationFailure, Source] = {
    val newSource = super.deserializeInto(output, source)

    newSource.map {
      (newSourceInstance: Source) => {
        (newSourceInstance, source) match {
          case (newUniversalSource: UniversalSource, oldUniversalSource: UniversalSource) =>
            skipMaskedUniversalSourcePasswords(newUniversalSource, oldUniversalSource, deserializationFlags)
          case _ => newSourceInstance
        }
      }
    }
  }

  protected def deserializeIntoMaterials(mirrorJValue: Output, oldSourceOpt: Option[Source]):
    // The type must be a JSON string: absent throws EmptySourceTypeException, and any other value,
    // such as JInt(5), throws IllegalArgumentException quoting it.
    SerializationMaterials[String] = (mirrorJValue \ JsonSourceSerializer.SourceTypePropertyName) match {
    case JString(sourceType) =>
      val base = JsonPropertiesSerializationHelper.withJsonParsingException {
        if ("Universal" == sourceType)
          deserializeUniversalBase(mirrorJValue)
        else
          deserializeBase(mirrorJValue)
      }

      // Takes all top-level fields, base fields and sourceType included; only top-level integers
      // are narrowed, and BigInt.toInt keeps the low 32 bits, so 4294967297 becomes 1.
      val revisedMap = mirrorJValue.values.map {
        case (key, value: BigInt) => (key, value.toInt) // json4s yields BigInt for integers; turn them back into Int
        case other @ (key, value) => other
      }

      SerializationMaterials(base, revisedMap, sourceType)

    case JNothing => throw EmptySourceTypeException
    case other => throw new IllegalArgumentException(s"Bad source type: $other")
  }

  /**
   * On success the parsed auth is wrapped in one Universal locator inside a new ThirdPartyRef. A
   * MappingException, as from an auth object whose "type" hint is missing or unknown, returns the
   * base unchanged without logging; any other exception is logged with the source id and also
   * returns the base unchanged.
   */
  protected def extractThirdPartyAuthFromUniversalBase(base: JObject, extractedBaseWithoutThirdParty: SourceBaseProperties): SourceBaseProperties = {
    val authJson = (base \ "config") \ JsonSourceSerializer.AuthenticationTypePropertyName

    if (authJson != JNothing) {
      try {
        val thirdPartyAuth = ThirdPartyRefSerializer.deserializeThirdPartyAuth(authJson)
        val locator = ThirdPartyLocator(CollectionServiceType.Universal, authentication = thirdPartyAuth)
        extractedBaseWithoutThirdParty.copy(thirdPartyRef = Some(ThirdPartyRef(List(locator))))
      } catch {
        case e: MappingException => extractedBaseWithoutThirdParty
        case e: Exception =>
          error(e, s"Unable to extract third party authentication from config for source ${extractedBaseWithoutThirdParty.id}")
          extractedBaseWithoutThirdParty
      }
    } else {
      extractedBaseWithoutThirdParty
    }
  }

}
