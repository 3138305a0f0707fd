/*
 * Binds DockerStatsSource, through SourceRef, to three field rules: certPath, pollInterval and
 * metrics, each paired with its own converter class.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.DockerStatsSource
import com.quavenor.collector.canonical.reflect.blueprints._
import com.quavenor.collector.canonical.reflect.converters.{NumberToPositiveLongOptionConverter, StringToFileOptionConverter, ToSelectedMetricConverter}
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.util.macros.FieldSerializationBlueprint
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[DockerStatsSource])
class DockerStatsSourceJsonBlueprint extends StaticSourceSerializationBlueprint {
  type S = DockerStatsSource

  /**
   * The result depends only on this declaration and not on the source argument. ~ joins the
   * pairings, and since the result is a Set, their written order carries no meaning.
   */
  override def createFieldBlueprints(source: DockerStatsSource): Set[FieldSerializationBlueprint] = {
    ("certPath" use classOf[StringToFileOptionConverter]) ~
    ("pollInterval" use classOf[NumberToPositiveLongOptionConverter]) ~
    ("metrics" use classOf[ToSelectedMetricConverter])
  }
}
