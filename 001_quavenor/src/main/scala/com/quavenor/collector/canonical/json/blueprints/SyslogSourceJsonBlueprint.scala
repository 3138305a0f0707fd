/*
 * Serialization blueprint for SyslogSource, attached by SourceRef, declaring a converter for the
 * protocol field alone.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.SyslogSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.StringToProtocolConverter
import com.quavenor.util.macros.{FieldSerializationBlueprint, SerializationBlueprintDSL}
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[SyslogSource])
class SyslogSourceJsonBlueprint extends StaticSourceSerializationBlueprint {
  type S = SyslogSource

  /**
   * Single-entry set built the same way as for StreamingMetricsSource; editing this entry leaves
   * that blueprint alone, but changing StringToProtocolConverter affects both.
   */
  override def createFieldBlueprints(source: SyslogSource): Set[FieldSerializationBlueprint] = {
    new SerializationBlueprintDSL("protocol").use(classOf[StringToProtocolConverter])
  }
}
