/*
 * Field blueprint for DockerLogSource, bound to that class through SourceRef.
 * createFieldBlueprints joins the certPath and specifiedContainers entries with ~, and each entry
 * names its converter class.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.DockerLogSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.StringToFileOptionConverter

@SourceRef(canonicalClass=classOf[DockerLogSource])
class DockerSourceAvroBlueprint extends StaticSourceSerializationBlueprint {
  type S = DockerLogSource

  override def createFieldBlueprints(source: DockerLogSource) = {
    "certPath".use(classOf[StringToFileOptionConverter]) ~
    "specifiedContainers".use(classOf[MultiEntrySequenceToListConverter])
  }
}
