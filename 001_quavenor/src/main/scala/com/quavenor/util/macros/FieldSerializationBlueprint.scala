package com.quavenor.util.macros

/**
 * How one canonical property is serialized: under the name withName (None: its canonical name),
 * through converter (None: unchanged). Blueprints chain with ~ into a Set.
 */
case class FieldSerializationBlueprint(from: SourcePropertyName,
                                       withName: Option[String],
                                       converter: Option[Class[_]]) {

  def serializer: Option[Class[_ <: Converter]] = converter.map(_.asSubclass(classOf[Converter]))

  def ~(that: FieldSerializationBlueprint): Set[FieldSerializationBlueprint] = Set(this, that)

  /** The same blueprint with its property named by the given translator. */
  def using(translator: SourcePropertyNameTranslator): FieldSerializationBlueprint =
    copy(from = translator.translate(from.name))
}

object FieldSerializationBlueprint {
  implicit class BlueprintSet(val set: Set[FieldSerializationBlueprint]) extends AnyVal {
    def ~(that: FieldSerializationBlueprint): Set[FieldSerializationBlueprint] = set + that
  }
}
