package com.quavenor.collector.canonical.reflect.blueprints

import com.quavenor.collector.canonical.Source
import com.quavenor.util.macros.{SourcePropertyName, SourcePropertyNameTranslator, FieldSerializationBlueprint}

/**
 * This is a SourceSerializationBlueprint that is made up of statically defined mappings.
 * You must provide `baseFieldBlueprints` and `createFieldBlueprints()`,
 * then call `createMaps()` to generate the optimized maps
 */
trait StaticSourceSerializationBlueprint extends SourceSerializationBlueprint {
  type S <: Source

  implicit var translator: SourcePropertyNameTranslator = _

  /**
   * These should be populated by the Source class.
   *
   * It is recommended that you define those methods near the fields they correspond to,
   * so that you can remember to update the translator when you add fields.
   */
  var baseFieldBlueprints: Set[FieldSerializationBlueprint] = Set()
  protected def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] = Set()

  private implicit class RichBlueprintSet(set: Set[FieldSerializationBlueprint]) {
    def byCanonicalName = set.map(blueprint => (blueprint.from, blueprint)).toMap

    /**
     * A blueprint without a mirror name is keyed by its canonical property name.
     */
    def byMirrorName = set.map(blueprint => (blueprint.withName.getOrElse(blueprint.from.name), blueprint)).toMap
  }

  /**
   * The maps are snapshots, so baseFieldBlueprints changes made later need another call.
   */
  def createMaps() {
    // Called with null, so overrides must build blueprints without touching the source argument.
    val fieldBlueprints = createFieldBlueprints(null.asInstanceOf[S])

    // On duplicate keys, entries from createFieldBlueprints override those from
    // baseFieldBlueprints.
    blueprintByCanonicalFieldnameMap = Some(
      baseFieldBlueprints.byCanonicalName ++ fieldBlueprints.byCanonicalName
    )

    blueprintByMirrorFieldnameMap = Some(
      baseFieldBlueprints.byMirrorName ++ fieldBlueprints.byMirrorName
    )
  }
  
  private var blueprintByCanonicalFieldnameMap: Option[Map[SourcePropertyName, FieldSerializationBlueprint]] = None
  private var blueprintByMirrorFieldnameMap: Option[Map[String, FieldSerializationBlueprint]] = None

  /**
   * Throws IllegalStateException before createMaps, and IllegalArgumentException for an unknown
   * name. The error message lists the whole map.
   */
  override def fieldPlanByCanonicalName(name: SourcePropertyName) = blueprintByCanonicalFieldnameMap match {
    case Some(map) => map.get(name).getOrElse(
      throw new IllegalArgumentException(s"Unknown property $name in source with blueprints: $map"))
    case None => throw new IllegalStateException("Must call createMaps() before requesting field plan")
  }

  override def fieldPlanByMirrorName(name: String): Option[FieldSerializationBlueprint] = blueprintByMirrorFieldnameMap match {
    case Some(map) => map.get(name)
    case None => throw new IllegalStateException("Must call createMaps() before requesting field plan")
  }
}
