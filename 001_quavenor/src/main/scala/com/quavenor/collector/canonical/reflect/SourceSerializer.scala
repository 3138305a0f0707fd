/*
 * Converts canonical Source objects to and from a subclass-defined Output, using
 * SerializationMaterials (base properties, specific properties and a mirror type) as the
 * go-between. Serializing reads the base, which may be masked, and the source-specific properties
 * by reflection. It renames and converts those properties through the CentralBlueprint's field
 * blueprints, then hands the materials to the subclass. Deserializing runs the reverse: the
 * subclass yields materials, mirror names are mapped back to canonical names, a source is built or
 * copied, its base is overridden and each specific property is set. Failures are gathered in a
 * ValidationNel, and some thrown exceptions are turned into failures.
 */
package com.quavenor.collector.canonical.reflect

import com.quavenor.collector.canonical.{Collector, Source, SourceBaseProperties}
import com.quavenor.collector.canonical._
import com.quavenor.collector.canonical.ValidationDSL._
import com.quavenor.collector.canonical.reflect.blueprints.CentralBlueprint
import com.quavenor.util.macros.SourcePropertyName
import com.quavenor.util.validation.ValidationNel
import com.quavenor.util.validation.ValidationNel._
import SourceReflectionHelper._

/**
 * updateSerializationVersion is invoked on every masking decision. With the default, which returns
 * false, masking and masked-skipping never happen.
 */
abstract class SourceSerializer[MirrorType](blueprint: CentralBlueprint[MirrorType],
                                            serializationFlags: SerializationFlagSet,
                                            deserializationFlags: DeserializationFlagSet,
                                            updateSerializationVersion: () => Boolean = () => false) {
  type MirrorFieldName = String
  type MirrorFieldValue = Any
  type CanonicalFieldName = SourcePropertyName
  type CanonicalFieldValue = Any

  type MirrorFieldMappings = Map[MirrorFieldName, MirrorFieldValue]
  type CanonicalFieldMappings = Map[CanonicalFieldName, CanonicalFieldValue]

  type ValidatedUnit = ValidationNel[CollectorStoreValidationFailure, Unit]

  type Output

  protected def serialize(from: SerializationMaterials[MirrorType]): Output
  protected def deserializeIntoMaterials(from: Output, oldSourceOpt: Option[Source]): SerializationMaterials[MirrorType]

  /**
   * Mirror fields with no field blueprint for sourceType are dropped by the flatMap. Kept fields
   * are keyed by the blueprint's canonical name (from), and their value goes through the
   * converter's apply when a serializer is configured.
   */
  private def invert(propertiesMap: MirrorFieldMappings, sourceType: MirrorType): CanonicalFieldMappings = {
    propertiesMap.flatMap { case (key, value) =>
      blueprint.fieldBlueprintByMirrorName(sourceType, key).map { fieldBlueprint =>
        (
          fieldBlueprint.from,
          fieldBlueprint.serializer.map(newConverter(_)(value)).getOrElse(value)
        )
      }
    }
  }

  /**
   * Every specific property of the source's class is set, including those absent from the map,
   * which arrive as None. Combining with +++ gathers all failures instead of stopping at the
   * first.
   */
  private def setFields(source: Source, propertiesMap: CanonicalFieldMappings): ValidatedUnit = {
    val propertyNames = getSourceSpecificProperties(source.getClass)

    propertyNames.map { propertyName =>
      setSourceSpecificProperty(propertyName, source, propertiesMap.get(propertyName), deserializationFlags).map(_ => ())
    }.reduceLeft(_ +++ _)
  }

  private def specificPropertiesMap(source: Source): MirrorFieldMappings = {
    val propertyNames = getSourceSpecificProperties(source.getClass)

    // Internal properties are kept unless HideInternalFields is set. A property whose value lookup
    // gives None is left out of the map.
    propertyNames.filter { property =>
      // filter out internal attributes and toString
      if (!property.isInternal) true
      else !serializationFlags(HideInternalFields)
    } filter (_.name != "toString") flatMap { propertyName =>
      // get the property value by reflection
      valueFor(propertyName, source).map { value =>
        // and map it to its serialized name (if any)
        serializedNameFor(propertyName, source) -> value
      }
    } toMap
  }

  /**
   * The converter's unapply turns the canonical value into mirror form, which is the opposite
   * direction to the apply used in invert.
   */
  private def valueFor(sourcePropertyName: SourcePropertyName, source: Source): Option[MirrorFieldValue] = {
    getSourceSpecificProperty(sourcePropertyName, source, serializationFlags).map { originalValue =>
      val converter = blueprint.fieldBlueprintByCanonicalName(source.getClass, sourcePropertyName)
        .serializer
        .map(newConverter)

      converter.map(_.unapply(originalValue)).getOrElse(originalValue)
    }
  }

  /**
   * The blueprint's withName, when present, replaces the canonical property name as the key in the
   * output.
   */
  private def serializedNameFor(propertyName: SourcePropertyName, source: Source): String = {
    blueprint.fieldBlueprintByCanonicalName(source.getClass, propertyName)
      .withName.getOrElse(propertyName.name)
  }

  /**
   * A fresh instance of the canonical class for the mirror type is created, and no existing source
   * is passed to the subclass.
   */
  def deserialize(output: Output): ValidationNel[CollectorStoreValidationFailure, Source] = {
    try {
      val SerializationMaterials(maskedBase, specificsMap, sourceType) = deserializeIntoMaterials(output, None)
      val canonicalClass = blueprint.toCanonicalClass(sourceType)
      val source = newSource(canonicalClass)
      deserialize(source, maskedBase, specificsMap, sourceType)
    } catch {
      case exception: MissingBaseFieldsException => MissingBaseProperties(exception.fieldName).failureNel
      case InvalidSourceTypeException(sourceType) => InvalidSourceType(sourceType).failureNel
      case EmptySourceTypeException => EmptySourceType.failureNel
    }
  }

  /**
   * The subclass receives the existing source. The deserialized base keeps that source's metadata,
   * and only MissingBaseFieldsException is caught here.
   */
  def deserializeInto(output: Output, source: Source): ValidationNel[CollectorStoreValidationFailure, Source] = {
    try {
      val SerializationMaterials(base, specificsMap, sourceType) = deserializeIntoMaterials(output, Some(source))
      val source1 = SourceReflectionHelper.copy(source)
      deserialize(source1, base.copy(metadata = source.metadata), specificsMap, sourceType)
    } catch {
      case exception: MissingBaseFieldsException => MissingBaseProperties(exception.fieldName).failureNel
    }
  }

  implicit class SourceWithType(source: Source) {
    def sourceType: MirrorType = mirrorSourceType(source)
  }

  private def mirrorSourceType(source: Source) = blueprint.toMirrorType(source.getClass)

  /**
   * The null check on maskedBase is combined with the field results, so a missing base adds
   * MissingBaseProperties("base") to any field failures.
   */
  private def deserialize(source: Source, maskedBase: SourceBaseProperties, map: MirrorFieldMappings, sourceType: MirrorType): SourceSerializer.ValidatedSource = {
    val canonicalMap = invert(map, sourceType)

    // The masked-aware override is used only when both SkipMaskedPasswords is set and
    // updateSerializationVersion() returns true.
    if (deserializationFlags(SkipMaskedPasswords) && updateSerializationVersion()) {
      overrideSourceWithMaskedBase(source, maskedBase)
    } else {
      overrideBase(source, maskedBase)
    }

    (setFields(source, canonicalMap) +++ (maskedBase != null).orElse(MissingBaseProperties("base"))).map(_ => source)
  }

  /**
   * The base is masked only when MaskPasswords is set and updateSerializationVersion() returns
   * true.
   */
  def serialize(source: Source): Output = {
    serialize(
      SerializationMaterials(
        (
          if (serializationFlags(MaskPasswords) && updateSerializationVersion()) {
            getMaskedBase(source.base)
          } else {
            source.base
          }
        ),
        specificPropertiesMap(source),
        mirrorSourceType(source)
      )
    )
  }

  /**
   * Collector defaults are merged into the base before any masking, so masking also covers the
   * defaulted values.
   */
  def serializeWithDefaults(source: Source, collector: Collector): Output = {
    serialize(
      SerializationMaterials(
        (
          if (serializationFlags(MaskPasswords) && updateSerializationVersion()) {
            getMaskedBase(source.base.withCollectorDefaults(collector.base))
          } else {
            source.base.withCollectorDefaults(collector.base)
          }
        ),
        specificPropertiesMap(source),
        blueprint.toMirrorType(source.getClass)
      )
    )
  }

}

object SourceSerializer {
  type ValidatedSource = ValidationNel[CollectorStoreValidationFailure, Source]
}

/**
 * specificProperties is keyed by serialized (mirror) names, not canonical property names.
 */
case class SerializationMaterials[MirrorType](base: SourceBaseProperties,
                                                              specificProperties: Map[String, Any],
                                                              sourceClass: MirrorType)

class SerializationException(reason: String) extends Exception(reason)
case class MissingBaseFieldsException(fieldName: String) extends SerializationException(s"Missing base field $fieldName")
case class InvalidSourceTypeException(sourceType: String) extends SerializationException(s"Invalid source type $sourceType")
/**
 * This extends Exception directly rather than SerializationException, and only deserialize(output)
 * catches it.
 */
case object EmptySourceTypeException extends Exception
