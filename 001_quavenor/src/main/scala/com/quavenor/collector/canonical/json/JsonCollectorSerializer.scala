/*
 * Converts collectors to and from json4s JObjects in a flat layout. serialize decomposes the
 * collector, drops its nested "base" object, merges the base properties in at the top level and
 * adds a "collectorType" discriminator. deserialize reads those top-level base fields, picks the
 * concrete class from the discriminator and puts the base back on the result. Two dynamic flags
 * decide whether the subtype enum gets a serializer and whether the installed subtype field
 * survives serialisation.
 */
package com.quavenor.collector.canonical.json

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.canonical.reflect.MissingBaseFieldsException
import com.quavenor.collector.canonical.{HostedCollector, InstalledCollector, Collector, CollectorBaseProperties}
import com.quavenor.collector.canonical.InvalidCollectorType
import com.quavenor.collector.canonical.CollectorStoreValidationFailure
import com.quavenor.util.validation.{Success, ValidationNel}
import com.quavenor.util.validation.ValidationNel.ValidateWrapper
import com.quavenor.collector.canonical.MissingBaseProperties
import org.json4s.native.Serialization
import org.json4s.{Formats, Extraction, JObject, NoTypeHints}
import org.json4s.JsonAST.JString
import org.json4s.ext.EnumNameSerializer
import com.quavenor.interchange.collector.{CollectorSubtype, SyncMode}
import com.quavenor.collector.canonical.IngestStatus
import org.json4s.JsonDSL._

class JsonCollectorSerializer {

  import JsonCollectorSerializer.ValidatedCollector

  val EncodingFormat = "UTF-8"

  val TypeField = "collectorType"
  val InstallableType = "Installable"
  val HostedType = "Hosted"

  /**
   * Both flags are read once, when the instance is built, so a later property change only affects
   * serializers created afterwards.
   */
  val enableCollectorSubtypeSerialisation = JsonCollectorSerializer.EnableCollectorSubtypeSerialisation.get
  val enableCollectorSubtypeField = JsonCollectorSerializer.EnableCollectorSubtypeField.get

  /**
   * With the flag off, no CollectorSubtype enum serializer is registered in these formats.
   */
  implicit val formats: Formats = if (enableCollectorSubtypeSerialisation) {
    Serialization.formats(NoTypeHints)
      .+(new TimeZoneSerializer)
      .+(new CollectorIdSerializer)
      .+(new EnumNameSerializer(SyncMode))
      .+(new EnumNameSerializer(IngestStatus))
      .+(new EnumNameSerializer(CollectorSubtype))
  } else {
    Serialization.formats(NoTypeHints)
      .+(new TimeZoneSerializer)
      .+(new CollectorIdSerializer)
      .+(new EnumNameSerializer(SyncMode))
      .+(new EnumNameSerializer(IngestStatus))
  }

  def serialize(collector: Collector): JObject = {
    val collectorSpecific = if (enableCollectorSubtypeField) {
      // The nested base is removed because it is merged back flattened below, e.g.
      // {"base":{"a":1},"x":2} ends up as {"a":1,"x":2,"collectorType":...}.
      Extraction.decompose(collector).removeField(_._1 == "base").asInstanceOf[JObject]
    } else {
      Extraction.decompose(collector)
        .removeField(_._1 == "base")
        .removeField(_._1 == "installedCollectorSubtype").asInstanceOf[JObject]
    }
    val base = serializeBase(collector.base)

    val collectorType: String = collector match {
      case ic: InstalledCollector => InstallableType
      case hc: HostedCollector => HostedType
      // Any other Collector class throws rather than producing JSON without a type.
      case x => throw new IllegalArgumentException("Unknown collector type: " + x.getClass)
    }

    val typeJson: JObject = (TypeField -> collectorType)

    base.merge(collectorSpecific).merge(typeJson)
  }

  protected def serializeBase(base: CollectorBaseProperties) = {
    Extraction.decompose(base).asInstanceOf[JObject]
  }

  protected def deserializeBase(base: JObject): CollectorBaseProperties = {
    Extraction.extract[CollectorBaseProperties](base)
  }

  /**
   * Only MissingBaseFieldsException is handled here; it becomes a failure naming the absent field.
   */
  private def withJsonParsingValidation(f: => ValidatedCollector): ValidatedCollector = {
    try {
      JsonPropertiesSerializationHelper.withJsonParsingException(f)
    } catch {
      case e: MissingBaseFieldsException =>
        MissingBaseProperties(e.fieldName).failureNel
    }
  }

  def deserialize(json: JObject): ValidatedCollector = withJsonParsingValidation {
    // Base is extracted from the whole flat object, matching serialize, and before the type check,
    // so a missing base field is reported even when the type is also bad.
    val base = deserializeBase(json)
    json \ TypeField match {
      case JString(collectorType) => {
        if (InstallableType == collectorType) {
          // copy(base = base) swaps in the base read from the flat fields for whatever the
          // extraction produced.
          Success(Extraction.extract[InstalledCollector](json).copy(base = base))
        } else if (HostedType == collectorType) {
          Success(Extraction.extract[HostedCollector](json).copy(base = base))
        } else {
          InvalidCollectorType("Unknown collector type: " + collectorType).failureNel
        }
      }
      // Reached when the type is absent or not a string; a string with an unknown value is handled
      // above.
      case x => InvalidCollectorType("Bad collector type: " + x).failureNel
    }
  }
}


object JsonCollectorSerializer extends DynamicProperties {
  type ValidatedCollector = ValidationNel[CollectorStoreValidationFailure, Collector]

  /**
   * Both default to false, so by default the subtype is neither given a serializer nor written
   * out.
   */
  val EnableCollectorSubtypeSerialisation = dynamicBooleanProperty("cocoa.collector.subtype.serialisation.enabled", false)
  val EnableCollectorSubtypeField = dynamicBooleanProperty("cocoa.collector.subtype.field.enabled", false)
}
