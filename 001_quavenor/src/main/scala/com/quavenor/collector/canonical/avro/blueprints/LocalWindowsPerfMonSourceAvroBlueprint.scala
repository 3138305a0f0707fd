/*
 * Declares serialization for the performance monitor source named in SourceRef. Its one field,
 * wmiQueries, is handled by StringToWMIQueryConverter with the shared translator.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.LocalWindowsPerfMonSource
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters._
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.util.macros.SerializationGuideDSL._
import com.quavenor.util.macros.{FieldSerializationBlueprint, SerializationBlueprintDSL}

@SourceRef(canonicalClass = classOf[LocalWindowsPerfMonSource])
class LocalWindowsPerfMonSourceAvroBlueprint extends StaticSourceSerializationBlueprint {
  type S = LocalWindowsPerfMonSource

  /**
   * The parentheses wrap a single entry, and the two-name form of use is given the same name
   * twice.
   */
  override def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] = {
    (new SerializationBlueprintDSL("wmiQueries").use("wmiQueries", classOf[StringToWMIQueryConverter], translator))
  }
}
