/*
 * Declares JSON serialization rules for RemoteFileSource, linked to that class through the
 * SourceRef annotation. createFieldBlueprints joins five field blueprints with ~, and each one
 * names a field and the converter class used for it. They cover the key password, the remote
 * password, the key path, the remote host list and the auth method.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.RemoteFileSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.{ListToSetConverter, StringToAuthTypeConverter, ToOptionConverter}
import com.quavenor.util.macros.{FieldSerializationBlueprint, SerializationBlueprintDSL}
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[RemoteFileSource])
class RemoteFileSourceJsonBlueprint extends StaticSourceSerializationBlueprint {
  /**
   * S fixes the type parameter given to every SerializationBlueprintDSL below, and it is also the
   * type of the source argument.
   */
  type S = RemoteFileSource

  override def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] = {
    // The ~ chain, with helpers from the wildcard SerializationGuideDSL import, yields the
    // returned Set. Fields left out of this chain get no blueprint from this method.
    new SerializationBlueprintDSL[S]("keyPassword")
      .use(classOf[ToOptionConverter]) ~
    new SerializationBlueprintDSL[S]("remotePassword")
      .use(classOf[ToOptionConverter]) ~
    new SerializationBlueprintDSL[S]("keyPath")
      .use(classOf[ToOptionConverter]) ~
    new SerializationBlueprintDSL[S]("remoteHosts")
      .use(classOf[ListToSetConverter]) ~
    new SerializationBlueprintDSL[S]("authMethod")
      .use(classOf[StringToAuthTypeConverter])
  }
}
