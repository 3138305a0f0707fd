/*
 * Declares the JSON field blueprints for RemoteFileSource in the samples package and ties them to
 * that class by SourceRef. Five entries are chained with ~, and keyPassword is the only one that
 * carries an extra string argument beside its converter.
 */
package com.quavenor.collector.canonical.json.samples.blueprints

import com.quavenor.collector.canonical.RemoteFileSource
import com.quavenor.collector.canonical.reflect.converters._
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.util.macros.SerializationBlueprintDSL
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[RemoteFileSource])
class RemoteFileSourceJsonBlueprint extends StaticSourceSerializationBlueprint {

  type S = RemoteFileSource

  override def createFieldBlueprints(source: RemoteFileSource) = {
    // keyPassword, remotePassword and keyPath all use ToOptionConverter, while remoteHosts goes
    // through ListToSetConverter and authMethod through StringToAuthTypeConverter.
    new SerializationBlueprintDSL("keyPassword")
      .use[ToOptionConverter]("keyPasswordForTest") ~
    new SerializationBlueprintDSL("remotePassword")
      .use[ToOptionConverter] ~
    new SerializationBlueprintDSL("keyPath")
      .use[ToOptionConverter] ~
    new SerializationBlueprintDSL("remoteHosts")
      .use[ListToSetConverter] ~
    new SerializationBlueprintDSL("authMethod")
      .use[StringToAuthTypeConverter]
  }
}
