/*
 * Maps the SystemStatsSource fields metrics and processMetrics to converter classes for Avro
 * serialization. The two `use` entries are chained with `~` into the set that
 * createFieldBlueprints returns.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.SystemStatsSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.StringToProcessMetricsConverter
import com.quavenor.util.macros.FieldSerializationBlueprint
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[SystemStatsSource])
class SystemStatsSourceAvroBlueprint extends StaticSourceSerializationBlueprint {
  type S = SystemStatsSource

  override def createFieldBlueprints(source: SystemStatsSource): Set[FieldSerializationBlueprint] = {
    ("metrics" use classOf[MultiEntrySequenceToListConverter]) ~
    ("processMetrics" use classOf[StringToProcessMetricsConverter])
  }
}
