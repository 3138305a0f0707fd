/*
 * Serialization blueprint for RemoteWindowsPerfMonSource, bound to it through SourceRef;
 * createFieldBlueprints lists which fields need a converter.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.RemoteWindowsPerfMonSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.{ToWMIQueryConverter, ListToSetConverter}
import com.quavenor.util.macros.{FieldSerializationBlueprint, SerializationBlueprintDSL}

@SourceRef(canonicalClass = classOf[RemoteWindowsPerfMonSource])
class RemoteWindowsPerfMonSourceJsonBlueprint extends StaticSourceSerializationBlueprint {
  type S = RemoteWindowsPerfMonSource

  /**
   * Chains two entries with ~ into one set: remoteHosts uses ListToSetConverter and wmiQueries
   * uses ToWMIQueryConverter; each converter is given as a class, not an instance.
   */
  override def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] = {
    new SerializationBlueprintDSL("remoteHosts").use(classOf[ListToSetConverter]) ~
    new SerializationBlueprintDSL("wmiQueries").use(classOf[ToWMIQueryConverter])
  }
}
