/*
 * Describes how the JSON field "protocol" of GraphiteSource is handled: the blueprint binds that
 * one field to StringToProtocolConverter, and the SourceRef annotation links this blueprint class
 * to GraphiteSource.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.GraphiteSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.StringToProtocolConverter
import com.quavenor.util.macros.FieldSerializationBlueprint
import com.quavenor.util.macros.SerializationBlueprintDSL
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[GraphiteSource])
class GraphiteSourceJsonBlueprint extends StaticSourceSerializationBlueprint {

  type S = GraphiteSource

  /**
   * The source argument is not read, so every GraphiteSource instance gets the same single-field
   * pairing as its Set result.
   */
  override def createFieldBlueprints(source: GraphiteSource): Set[FieldSerializationBlueprint] = {
      new SerializationBlueprintDSL("protocol") use classOf[StringToProtocolConverter]
  }
}
