/*
 * Maps the fields and methods of a mirror class to the properties of its canonical Source class,
 * through reflection and FieldRefAnnotation values. Both lookup maps are built together on the
 * first lookup. A canonical-name lookup fails when no blueprint exists for that name, while a
 * mirror-name lookup returns None.
 */
package com.quavenor.collector.canonical.reflect.blueprints

import com.quavenor.collector.canonical.reflect.{FieldRefAnnotation, SourceReflectionHelper, ReflectionHelper}
import com.quavenor.util.macros.{FieldSerializationBlueprint, SourcePropertyName}
import ReflectionHelper._

class ObjectSerializationBlueprint(mirrorClass: Class[_]) extends SourceSerializationBlueprint {
  private val NameFieldInAnnotation = "canonicalName"
  private val ConverterFieldInAnnotation = "converter"

  /**
   * Being lazy, the reflection runs once, on the first call to either lookup, and both maps come
   * from that single pass.
   */
  private lazy val (fieldBlueprintsCanonical, fieldBlueprintsMirror) = buildFieldBlueprints()

  override def fieldPlanByCanonicalName(name: SourcePropertyName): FieldSerializationBlueprint =
    fieldBlueprintsCanonical(name)

  override def fieldPlanByMirrorName(name: String): Option[FieldSerializationBlueprint] =
    fieldBlueprintsMirror.get(name)

  private def buildFieldBlueprints() = {
    val canonicalClass = SourceReflectionHelper.getCanonicalClass(mirrorClass)
    val canonicalFields = SourceReflectionHelper.getSourceSpecificProperties(canonicalClass)
    val blueprints = fieldBlueprints(canonicalFields) ++ methodBlueprints(canonicalFields)

    // toMap keeps the last blueprint for a repeated key, so a property matched by both a field and
    // a method ends up with the method's blueprint.
    val canonicalMap = blueprints.map(blueprint => blueprint.from -> blueprint).toMap
    // The get cannot fail here, because createFieldSerializationBlueprint always sets withName.
    val mirrorMap = blueprints.map(blueprint => blueprint.withName.get -> blueprint).toMap

    (canonicalMap, mirrorMap)
  }

  private def fieldBlueprints(canonicalFields: Set[SourcePropertyName]): Iterable[FieldSerializationBlueprint] = {
    // Fields take part even without the annotation, and then they match on their own name.
    getAllTermSymbols(mirrorClass).flatMap { mirrorField =>
      val annotations = findAnnotationsForSymbol(mirrorField, classOf[FieldRefAnnotation])
      createFieldSerializationBlueprint(annotations, ReflectionHelper.fieldName(mirrorField), canonicalFields)
    }
  }

  private def methodBlueprints(canonicalFields: Set[SourcePropertyName]): Iterable[FieldSerializationBlueprint] = {
    getAllMethodSymbols(mirrorClass).flatMap { mirrorMethod =>
      // Methods take part only when they carry the annotation.
      findAnnotationsForSymbol(mirrorMethod, classOf[FieldRefAnnotation]).flatMap { annotations =>
        createFieldSerializationBlueprint(Some(annotations), mirrorMethod.name.decodedName.toString, canonicalFields)
      }
    }
  }

  private def createFieldSerializationBlueprint(annotations: Option[Map[String, Any]], mirrorFieldName: String, canonicalFields: Set[SourcePropertyName]) = {
    // If field "ts" is annotated with canonicalName "timestamp", it matches the canonical property
    // "timestamp" and not "ts".
    val canonicalName = annotations.flatMap(getNameFromAnnotation).getOrElse(mirrorFieldName)
    canonicalFields.find(_.name == canonicalName) map {
      canonicalField =>
        // The converter is given as a reflection Type and is stored as its runtime Class.
        val converterTypeOpt = annotations.flatMap(_.get(ConverterFieldInAnnotation).map { case tpe: ru.Type => toClass(tpe) })
        new FieldSerializationBlueprint(canonicalField, Some(mirrorFieldName), converterTypeOpt)
    }
  }

  private def getNameFromAnnotation(annotations: Map[String, Any]): Option[String] = {
    annotations.get(NameFieldInAnnotation).map(_.toString).filter(_.nonEmpty)
  }
}
