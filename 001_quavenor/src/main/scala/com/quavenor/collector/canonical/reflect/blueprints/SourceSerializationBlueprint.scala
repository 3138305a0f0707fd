package com.quavenor.collector.canonical.reflect.blueprints

import com.quavenor.util.macros.{FieldSerializationBlueprint, SourcePropertyName}

//
// These CentralBlueprints are responsible for knowing everything about all the Sources in the system, and domain
// objects that those serialize to. There can be multiple specialized CentralBlueprints that all do things differently.
//

/**
 * There needs to one SourceSerializationBlueprint per Source, and it keeps track of all the plans for serializing a single Source.
 */
trait SourceSerializationBlueprint {
  /**
   * Returns the blueprint directly; the implementations here throw for an unknown name.
   */
  def fieldPlanByCanonicalName(name: SourcePropertyName): FieldSerializationBlueprint
  /**
   * Returns None when no field maps to the given mirror name.
   */
  def fieldPlanByMirrorName(name: String): Option[FieldSerializationBlueprint]
}
