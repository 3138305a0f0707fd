package com.quavenor.collector.canonical.reflect.blueprints

import com.quavenor.collector.canonical.Source
import com.quavenor.util.macros.{FieldSerializationBlueprint, SourcePropertyName}

//
// These CentralBlueprints are responsible for knowing everything about all the Sources in the system, and domain
// objects that those serialize to. There can be multiple specialized CentralBlueprints that all do things differently.
//

/**
 * Anything that can provide information about all the blueprints in the system needs to extend this trait. Since
 * blueprints are fundamentally bidirectional, this central blueprint is the component of the system that provides
 * the bidirectional capability.
 */
trait CentralBlueprint[MirrorType] {
  /**
   * Return the blueprint based on the canonical name of a field.
   */
  def fieldBlueprintByCanonicalName(clazz: Class[_ <: Source], name: SourcePropertyName): FieldSerializationBlueprint

  /**
   * Return the blueprint based on the mirror class name of a field. This corresponds to reading the annotations
   * on those domain object fields.
   */
  def fieldBlueprintByMirrorName(mirrorType: MirrorType, name: String): Option[FieldSerializationBlueprint]

  def toCanonicalClass(mirrorType: MirrorType): Class[_ <: Source]

  def toMirrorType(canonicalClass: Class[_ <: Source]): MirrorType
}

trait MapBasedCentralBlueprint[MirrorType] extends CentralBlueprint[MirrorType] {
  /**
   * Keyed by canonical Source class, with one blueprint per source.
   */
  val sourceBlueprints: Map[Class[_ <: Source], SourceSerializationBlueprint]

  override def fieldBlueprintByCanonicalName(clazz: Class[_ <: Source], name: SourcePropertyName): FieldSerializationBlueprint =
    // Map apply throws NoSuchElementException when clazz has no registered blueprint. The
    // per-source blueprint then decides how an unknown name fails.
    sourceBlueprints(clazz).fieldPlanByCanonicalName(name)

  override def fieldBlueprintByMirrorName(domainType: MirrorType, name: String): Option[FieldSerializationBlueprint] =
    // The mirror type is first mapped back to its canonical class. That class must be a key in
    // sourceBlueprints, or this throws instead of returning None.
    sourceBlueprints(toCanonicalClass(domainType)).fieldPlanByMirrorName(name)
}
