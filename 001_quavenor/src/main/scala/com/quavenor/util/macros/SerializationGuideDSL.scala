package com.quavenor.util.macros

import scala.language.implicitConversions

/**
 * Import to let a single field blueprint stand where a blueprint Set is expected.
 */
object SerializationGuideDSL {
  implicit def blueprint2set(blueprint: FieldSerializationBlueprint): Set[FieldSerializationBlueprint] = Set(blueprint)
}
