/*
 * Holds the JSON blueprint package names and builds central blueprints and serializers on them.
 * One central blueprint serves real canonical sources and one maps everything to TestSource. Three
 * serializers each pair one of these blueprints with a serialization flag set and a
 * deserialization flag set.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.reflect.Flags
import com.quavenor.collector.canonical.reflect.blueprints.PackageNamesBasedDslCentralBlueprint
import com.quavenor.collector.canonical.reflect.samples.TestSource

package object json {
  /**
   * Blueprint classes such as AlertSourceJsonBlueprint live in this package, which is passed to
   * JsonCanonicalCentralBlueprint as its only blueprint package.
   */
  val CanonicalJsonBlueprintsPackageName = CanonicalPackageName + ".json.blueprints"
  private val TestJsonBlueprintsPackageName = CanonicalPackageName + ".json.samples.blueprints"

  /**
   * Test-only central blueprint. Will not work for real canonical classes.
   */
  object TestCentralBlueprint
    extends PackageNamesBasedDslCentralBlueprint[String](TestJsonBlueprintsPackageName, CanonicalPackageName) {

    /**
     * Any mirror type maps to TestSource, and any class maps back to the string "TestSource", so
     * the two directions agree only for TestSource.
     */
    override def toCanonicalClass(mirrorType: String): Class[_ <: Source] =
      classOf[TestSource]

    override def toMirrorType(canonicalClass: Class[_ <: Source]): String =
      "TestSource"
  }

  object JsonCanonicalCentralBlueprint
    extends CanonicalCentralBlueprint(
      List(CanonicalJsonBlueprintsPackageName),
      List(CanonicalPackageName))

  object TestSourceJsonSerializer extends JsonSourceSerializer(
    blueprint = TestCentralBlueprint,
    serializationFlags = Flags.SystemSerialization,
    deserializationFlags = Flags.FullDeserialization)

  /**
   * This serializer uses the real canonical blueprint with the system flags, and the next one
   * differs from it only in its user flag pair.
   */
  object TestOnlyCanonicalSourceJsonSerializer extends JsonSourceSerializer(
    blueprint = JsonCanonicalCentralBlueprint,
    serializationFlags = Flags.SystemSerialization,
    deserializationFlags = Flags.FullDeserialization)

  object TestOnlyCanonicalSourceUserJsonSerializer extends JsonSourceSerializer(
    blueprint = JsonCanonicalCentralBlueprint,
    serializationFlags = Flags.UserSerialization,
    deserializationFlags = Flags.UserDeserialization)
}
