/*
 * Declares how a PollingSource is serialized: the SourceRef annotation binds this blueprint to
 * PollingSource, and createFieldBlueprints chains its two field specs with ~, each run through
 * StringToOptionConverter.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.PollingSource
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.StringToOptionConverter
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.util.macros._

@SourceRef(canonicalClass = classOf[PollingSource])
class PollingSourceAvroBlueprint extends StaticSourceSerializationBlueprint {
  type S = PollingSource

  override def createFieldBlueprints(source: PollingSource) = {
    "credentialKey".use[StringToOptionConverter] ~
    "urlToken".use[StringToOptionConverter]
  }
}
