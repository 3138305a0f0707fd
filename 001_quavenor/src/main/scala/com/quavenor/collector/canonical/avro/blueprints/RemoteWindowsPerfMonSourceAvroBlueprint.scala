/*
 * Gives the Avro field blueprints for RemoteWindowsPerfMonSource. There are two entries, and each
 * uses `use` to pair a field with a second name and a converter class; `~` chains them into a set.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.RemoteWindowsPerfMonSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.{StringToSetConverter, StringToWMIQueryConverter}
import com.quavenor.util.macros.FieldSerializationBlueprint
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[RemoteWindowsPerfMonSource])
class RemoteWindowsPerfMonSourceAvroBlueprint extends StaticSourceSerializationBlueprint {
  type S = RemoteWindowsPerfMonSource

  override def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] = {
    ("remoteHosts" use ("hosts", classOf[StringToSetConverter])) ~
    ("wmiQueries" use ("wmiQueries", classOf[StringToWMIQueryConverter]))
  }
}
