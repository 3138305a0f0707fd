/*
 * Builds two blueprints that translate between Source classes and Int type codes, plus one Avro
 * configuration serializer over each. Both blueprints are built from a blueprints package name
 * under CanonicalPackageName. The test blueprint resolves every code to TestSource and every class
 * to -1. The canonical one looks codes up in CanonicalSourcesToIntTypes and in its inverse, and
 * throws InvalidSourceTypeException for an unknown code or class.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.reflect.InvalidSourceTypeException
import com.quavenor.collector.canonical.reflect.blueprints.PackageNamesBasedDslCentralBlueprint
import com.quavenor.collector.canonical.Source

package object avro {

  private val TestAvroBlueprintsPackageName = CanonicalPackageName + ".avro.samples.blueprints"
  private val CanonicalAvroBlueprintsPackageName = CanonicalPackageName + ".avro.blueprints"

  object TestCentralBlueprint extends PackageNamesBasedDslCentralBlueprint[Int](TestAvroBlueprintsPackageName, CanonicalPackageName) {

    import com.quavenor.collector.canonical.reflect.samples.TestSource

    def toCanonicalClass(mirrorType: Int): Class[_ <: Source] = classOf[TestSource]
    def toMirrorType(canonicalClass: Class[_ <: Source]): Int = -1
  }

  object CanonicalCentralBlueprint extends PackageNamesBasedDslCentralBlueprint[Int](CanonicalAvroBlueprintsPackageName, CanonicalPackageName) {

    /**
     * The swap gives an exact inverse only while each class has its own code. If two classes share
     * a code, only one of them stays reachable by that code.
     */
    private val IntTypesToCanonicalSources: Map[Int, Class[_ <: Source]] = CanonicalSourcesToIntTypes.map(_.swap)

    def toCanonicalClass(mirrorType: Int): Class[_ <: Source] = {
      IntTypesToCanonicalSources.get(mirrorType).getOrElse(throw new InvalidSourceTypeException(mirrorType.toString))
    }

    def toMirrorType(canonicalClass: Class[_ <: Source]): Int = {
      CanonicalSourcesToIntTypes.get(canonicalClass).getOrElse(throw new InvalidSourceTypeException(String.valueOf(canonicalClass)))
    }
  }

  object TestAvroSourceConfigurationSerializer extends AvroSourceConfigurationSerializer(TestCentralBlueprint)
  object CanonicalAvroSourceConfigurationSerializer extends AvroSourceConfigurationSerializer(CanonicalCentralBlueprint)
}
