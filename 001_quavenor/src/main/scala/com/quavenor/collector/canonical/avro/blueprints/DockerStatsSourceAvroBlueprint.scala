/*
 * Field blueprint for DockerStatsSource, bound to that class through SourceRef.
 * createFieldBlueprints chains four field entries with ~, and each entry pairs a field name with
 * the converter class applied to it.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.DockerStatsSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.{StringToSelectedMetricConverter, NumberToPositiveLongOptionConverter, StringToFileOptionConverter}
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass=classOf[DockerStatsSource])
class DockerStatsSourceAvroBlueprint extends StaticSourceSerializationBlueprint {
  type S = DockerStatsSource

  override def createFieldBlueprints(source: DockerStatsSource) = {
    "certPath".use(classOf[StringToFileOptionConverter]) ~
    "specifiedContainers".use(classOf[MultiEntrySequenceToListConverter]) ~
    "pollInterval".use(classOf[NumberToPositiveLongOptionConverter]) ~
    "metrics".use(classOf[StringToSelectedMetricConverter])
  }
}
