/*
 * Serialization blueprint for ScriptSource, bound through SourceRef, that pairs five of the
 * source's fields with converter classes in createFieldBlueprints.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.ScriptSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters._
import com.quavenor.util.macros.{FieldSerializationBlueprint, SerializationBlueprintDSL}
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[ScriptSource])
class ScriptSourceJsonBlueprint extends StaticSourceSerializationBlueprint {
  /**
   * Fixes the blueprint's source type, so createFieldBlueprints takes a ScriptSource.
   */
  type S = ScriptSource

  /**
   * Builds a five-entry set with ~: extension and script go through ToOptionConverter, scriptFile
   * and workingDir through StringToFileOptionConverter, and timeout through LongToOptionConverter.
   */
  override def createFieldBlueprints(source: ScriptSource): Set[FieldSerializationBlueprint] = {
    new SerializationBlueprintDSL("extension").use(classOf[ToOptionConverter]) ~
    new SerializationBlueprintDSL("script").use(classOf[ToOptionConverter]) ~
    new SerializationBlueprintDSL("scriptFile").use(classOf[StringToFileOptionConverter]) ~
    new SerializationBlueprintDSL("workingDir").use(classOf[StringToFileOptionConverter]) ~
    new SerializationBlueprintDSL("timeout").use(classOf[LongToOptionConverter])
  }
}
