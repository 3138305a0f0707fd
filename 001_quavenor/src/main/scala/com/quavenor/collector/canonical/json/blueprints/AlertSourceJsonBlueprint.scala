/*
 * Declares the field conversions for AlertSource in the JSON blueprints package. The SourceRef
 * annotation binds this blueprint to that canonical class, and createFieldBlueprints pairs each of
 * three named fields with a converter class. Only these three fields get a rule from this class.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.AlertSource
import com.quavenor.collector.canonical.reflect.blueprints._
import com.quavenor.collector.canonical.reflect.converters.{LongToOptionConverter, StringToFileOptionConverter}
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.util.macros.FieldSerializationBlueprint
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[AlertSource])
class AlertSourceJsonBlueprint extends StaticSourceSerializationBlueprint {
  type S = AlertSource

  /**
   * The source argument is never read, so every AlertSource gets the same Set, built by chaining
   * the three use pairings with ~.
   */
  override def createFieldBlueprints(source: AlertSource): Set[FieldSerializationBlueprint] = {
    ("scriptFile" use classOf[StringToFileOptionConverter]) ~
    ("workingDir" use classOf[StringToFileOptionConverter]) ~
    ("timeout" use classOf[LongToOptionConverter])
  }
}
