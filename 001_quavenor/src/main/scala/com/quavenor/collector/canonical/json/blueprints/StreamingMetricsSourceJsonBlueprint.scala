/*
 * Serialization blueprint for StreamingMetricsSource, attached to that class by SourceRef, in
 * which only the protocol field gets a converter.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.StreamingMetricsSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.StringToProtocolConverter
import com.quavenor.util.macros.{FieldSerializationBlueprint, SerializationBlueprintDSL}
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[StreamingMetricsSource])
class StreamingMetricsSourceJsonBlueprint extends StaticSourceSerializationBlueprint {
  type S = StreamingMetricsSource

  /**
   * Returns a set holding one entry: protocol goes through StringToProtocolConverter, the same
   * converter SyslogSourceJsonBlueprint uses.
   */
  override def createFieldBlueprints(source: StreamingMetricsSource): Set[FieldSerializationBlueprint] = {
    new SerializationBlueprintDSL("protocol").use(classOf[StringToProtocolConverter])
  }
}
