/*
 * Declares how PollingSource is serialized to JSON. The SourceRef annotation ties this blueprint
 * to that canonical class, and createFieldBlueprints returns one field rule, which pairs
 * credentialKey with StringToOptionConverter.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.PollingSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.StringToOptionConverter
import com.quavenor.util.macros.{FieldSerializationBlueprint, SerializationBlueprintDSL, SerializationGuideDSL}

@SourceRef(canonicalClass = classOf[PollingSource])
class PollingSourceJsonBlueprint extends StaticSourceSerializationBlueprint {
  type S = PollingSource

  override def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] = {
    // With a single field there is no ~ chain to join, so blueprint2set is called directly to wrap
    // the lone blueprint in the Set the signature requires.
    SerializationGuideDSL.blueprint2set(
      new SerializationBlueprintDSL[S]("credentialKey")
        .use(classOf[StringToOptionConverter]),
    )
  }
}
