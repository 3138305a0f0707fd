/*
 * Declares the JSON field blueprints for SystemStatsSource and ties them to that canonical class
 * through SourceRef. createFieldBlueprints describes only the processMetrics field and hands it to
 * JsonProcessMetricsConverter, so no other field gets an entry here.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.SystemStatsSource
import com.quavenor.collector.canonical.reflect.converters.JsonProcessMetricsConverter
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.util.macros.{FieldSerializationBlueprint, SerializationBlueprintDSL}
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[SystemStatsSource])
class SystemStatsSourceJsonBlueprint extends StaticSourceSerializationBlueprint {

  type S = SystemStatsSource

  /**
   * The declared return type requires this single DSL entry to serve as a Set of
   * FieldSerializationBlueprint.
   */
  override def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] = {
    new SerializationBlueprintDSL("processMetrics").use[JsonProcessMetricsConverter]
  }
}
