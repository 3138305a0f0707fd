/*
 * Declares which RemoteFileSourceV2 fields need a converter class for Avro serialization. Through
 * the SerializationGuideDSL, `use` pairs each quoted field name with a converter, and `~` chains
 * the pairs into the set of field blueprints that createFieldBlueprints returns.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.RemoteFileSourceV2
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.{AuthMethodConverter, StringToListConverter, StringToOptionConverter, StringToSetConverter}
import com.quavenor.util.macros.FieldSerializationBlueprint
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[RemoteFileSourceV2])
class RemoteFileSourceV2AvroBlueprint extends StaticSourceSerializationBlueprint {
  type S = RemoteFileSourceV2

  /**
   * The set depends only on the names and converters listed here, not on the source passed in.
   */
  override def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] = {
    ("remoteHosts" use classOf[StringToSetConverter]) ~
    ("remotePassword" use classOf[StringToOptionConverter]) ~
    ("keyPath" use classOf[StringToOptionConverter]) ~
    ("keyPassword" use classOf[StringToOptionConverter]) ~
    ("authMethod" use classOf[AuthMethodConverter]) ~
    ("blacklist" use classOf[StringToListConverter]) ~
    ("remoteHosts" use classOf[StringToSetConverter]) ~
    ("denylist" use classOf[StringToListConverter])
  }
}
