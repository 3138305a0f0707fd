/*
 * Declares JSON serialization rules for RemoteFileSourceV2, linked to it through SourceRef. It
 * covers the same five fields as the RemoteFileSource blueprint, listed in a different order and
 * joined with ~. The only difference is authMethod, which names AuthMethodConverter instead of
 * StringToAuthTypeConverter.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.RemoteFileSourceV2
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.{AuthMethodConverter, ListToSetConverter, ToOptionConverter}
import com.quavenor.util.macros.{FieldSerializationBlueprint, SerializationBlueprintDSL}
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[RemoteFileSourceV2])
class RemoteFileSourceV2JsonBlueprint extends StaticSourceSerializationBlueprint {
  /**
   * S sets the type parameter of each SerializationBlueprintDSL in the chain and the type of
   * source, so all field names are read against RemoteFileSourceV2.
   */
  type S = RemoteFileSourceV2

  override def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] = {
    // Each link names one field and exactly one converter class. To add a field, append another
    // blueprint with ~, and the chain still produces the Set.
    new SerializationBlueprintDSL[S]("remoteHosts")
      .use(classOf[ListToSetConverter]) ~
    new SerializationBlueprintDSL[S]("remotePassword")
      .use(classOf[ToOptionConverter]) ~
    new SerializationBlueprintDSL[S]("keyPath")
      .use(classOf[ToOptionConverter]) ~
    new SerializationBlueprintDSL[S]("keyPassword")
      .use(classOf[ToOptionConverter]) ~
    new SerializationBlueprintDSL[S]("authMethod")
      .use(classOf[AuthMethodConverter])
  }
}
