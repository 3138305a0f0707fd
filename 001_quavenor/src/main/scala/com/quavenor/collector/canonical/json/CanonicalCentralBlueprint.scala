/*
 * Maps string type names to Source subclasses and back for the JSON layer; an unknown key in
 * either direction throws InvalidSourceTypeException. The two package lists pass unchanged to the
 * parent blueprint.
 */
package com.quavenor.collector.canonical.json

import com.quavenor.collector.canonical.reflect.InvalidSourceTypeException
import com.quavenor.collector.canonical.reflect.blueprints.PackageNamesBasedDslCentralBlueprint
import com.quavenor.collector.canonical.{CanonicalSourcesToStringTypes, Source}

class CanonicalCentralBlueprint(sourceBlueprintsPackage: List[String], canonicalSourcesPackage: List[String]) extends
  PackageNamesBasedDslCentralBlueprint[String](sourceBlueprintsPackage, canonicalSourcesPackage) {

  /**
   * Built once per instance by swapping each pair of the shared map; if two classes share one
   * string, only one of them survives the swap.
   */
  private val StringTypesToCanonicalSources: Map[String, Class[_ <: Source]] = CanonicalSourcesToStringTypes map (_.swap)

  def toCanonicalClass(mirrorType: String): Class[_ <: Source] = {
    StringTypesToCanonicalSources.getOrElse(mirrorType, throw new InvalidSourceTypeException(mirrorType))
  }

  def toMirrorType(canonicalClass: Class[_ <: Source]): String = {
    CanonicalSourcesToStringTypes.getOrElse(canonicalClass, throw new InvalidSourceTypeException(canonicalClass.toString))
  }
}
