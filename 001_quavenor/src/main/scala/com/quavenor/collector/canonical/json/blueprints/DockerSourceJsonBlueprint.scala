/*
 * Binds DockerLogSource, through SourceRef, to a blueprint whose only field rule sends certPath
 * through StringToFileOptionConverter.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.DockerLogSource
import com.quavenor.collector.canonical.reflect.blueprints._
import com.quavenor.collector.canonical.reflect.converters.StringToFileOptionConverter
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.util.macros.FieldSerializationBlueprint
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[DockerLogSource])
class DockerSourceJsonBlueprint extends StaticSourceSerializationBlueprint {
  type S = DockerLogSource

  /**
   * The single use pairing is the whole result, so no ~ chaining is needed, and the source
   * instance is not consulted.
   */
  override def createFieldBlueprints(source: DockerLogSource): Set[FieldSerializationBlueprint] = {
    "certPath" use classOf[StringToFileOptionConverter]
  }
}
