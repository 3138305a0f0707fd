/*
 * Turns canonical source data into instances of a mirror class T and back again, using reflection.
 * ObjectSourceSerializer builds a T from SerializationMaterials: it sets the base properties
 * through the supplied conversions, then writes each specific property onto a matching member.
 * Reading goes the other way: it collects the base properties, the readable fields and the values
 * of annotated methods into new materials. ObjectSerializationCentralBlueprint translates between
 * canonical and mirror classes through the same conversions. It caches one field blueprint per
 * canonical class.
 */
package com.quavenor.collector.canonical.reflect

import java.util.concurrent.ConcurrentHashMap

import com.quavenor.collector.canonical.reflect.blueprints.{CentralBlueprint, ObjectSerializationBlueprint, SourceSerializationBlueprint}
import com.quavenor.collector.canonical.{Source, SourceBaseProperties}
import com.quavenor.util.macros.FieldSerializationBlueprint
import com.quavenor.util.macros.SourcePropertyName

import scala.collection.concurrent
import scala.jdk.CollectionConverters._

class ObjectSourceSerializer[T](
                                 conversions: ObjectSerializationConversions[T],
                                 serializationFlags: SerializationFlagSet,
                                 deserializationFlags: DeserializationFlagSet,
                                 useLatestVersion: () => Boolean = () => false
                               )
  extends SourceSerializer[Class[_ <: T]](
    new ObjectSerializationCentralBlueprint[T](conversions),
    serializationFlags,
    deserializationFlags,
    useLatestVersion) {

  import conversions._

  type Output = T

  protected def getMirrorSource(from: SerializationMaterials[Class[_ <: T]]): Output = {
    // The mirror class must have a no-argument constructor, otherwise the reflective call throws.
    from.sourceClass.getDeclaredConstructor().newInstance()
  }

  protected def serialize(from: SerializationMaterials[Class[_ <: T]]): Output = {
    val mirrorSource = getMirrorSource(from)

    // Base properties are applied before the specific ones, so a specific property with the same
    // member name overwrites the base value.
    setBaseProperties(from.base, mirrorSource)

    from.specificProperties.foreach { case (name, value) =>

      val symbol = ReflectionHelper.termFor(name, mirrorSource.getClass)

      // Only accessors, vals and vars are written; a property that resolves to any other kind of
      // term is silently skipped.
      if (symbol.isAccessor || symbol.isVal || symbol.isVar) {
        ReflectionHelper.setTerm(symbol, mirrorSource, value)
      }
    }

    mirrorSource
  }

  protected def deserializeIntoMaterials(from: Output, oldSourceOpt: Option[Source]): SerializationMaterials[Class[_ <: T]] = {
    val base = getBaseProperties(from, oldSourceOpt)

    // On a name clash the method value wins, since toMap keeps the later entry: field x -> 1 plus
    // annotated method x -> 2 gives x -> 2.
    val specificProperties: Iterable[(String, Any)] = fieldProperties(from) ++ methodProperties(from)

    SerializationMaterials(base, specificProperties.toMap, from.getClass.asInstanceOf[Class[_ <: T]])
  }

  private def fieldProperties(from: T) = {
    ReflectionHelper.getAllTermSymbols(from.getClass).flatMap { mirrorField =>
      // Fields for which getTerm yields no value contribute no property.
      ReflectionHelper.getTerm(mirrorField, from).map { value =>
        ReflectionHelper.fieldName(mirrorField) -> value
      }
    }
  }

  // Only methods annotated with FieldRefAnnotation contribute properties.
  private def methodProperties(from: T) = {
    ReflectionHelper.getAllMethodSymbols(from.getClass).flatMap { mirrorMethod =>
      ReflectionHelper.findAnnotationsForSymbol(mirrorMethod, classOf[FieldRefAnnotation]).flatMap { _ =>
        ReflectionHelper.callMethod(mirrorMethod, from).map { value =>
          mirrorMethod.name.decodedName.toString -> value
        }
      }
    }
  }
}

trait ObjectSerializationConversions[T] {
  def getCanonicalClass(clazz: Class[_ <: T]): Class[_ <: Source]

  def getMirrorClass(clazz: Class[_ <: Source]): Class[_ <: T]

  def setBaseProperties(base: SourceBaseProperties, output: T): Unit

  def getBaseProperties(from: T, oldSourceOpt: Option[Source]): SourceBaseProperties
}

class ObjectSerializationCentralBlueprint[T](conversions: ObjectSerializationConversions[T]) extends CentralBlueprint[Class[_ <: T]] {
  type MirrorType = Class[_ <: T]

  /**
   * Keyed by canonical class, so both lookups by canonical name and by mirror name reuse one
   * blueprint per class.
   */
  private val blueprintCache: concurrent.Map[Class[_ <: Source], SourceSerializationBlueprint] =
    new ConcurrentHashMap[Class[_ <: Source], SourceSerializationBlueprint]().asScala

  override def fieldBlueprintByCanonicalName(clazz: Class[_ <: Source], name: SourcePropertyName): FieldSerializationBlueprint = {
    apply(clazz).fieldPlanByCanonicalName(name)
  }

  private def apply(clazz: Class[_ <: Source]) = {
    // The blueprint is built from the mirror class, not from the canonical key, and only on the
    // first request for that key.
    blueprintCache.getOrElseUpdate(clazz, new ObjectSerializationBlueprint(conversions.getMirrorClass(clazz)))
  }

  override def fieldBlueprintByMirrorName(mirrorType: MirrorType, name: String): Option[FieldSerializationBlueprint] = {
    // The mirror type is first converted to its canonical class so it hits the same cache entry as
    // canonical lookups.
    apply(toCanonicalClass(mirrorType)).fieldPlanByMirrorName(name)
  }

  override def toCanonicalClass(mirrorType: MirrorType): Class[_ <: Source] = {
    conversions.getCanonicalClass(mirrorType)
  }

  override def toMirrorType(canonicalClass: Class[_ <: Source]): MirrorType = {
    conversions.getMirrorClass(canonicalClass)
  }
}
