/*
 * Field blueprint for LocalFileSource, bound through SourceRef. createFieldBlueprints chains the
 * blacklist and denylist entries with ~, and both use StringToListConverter.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.LocalFileSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.StringToListConverter

@SourceRef(canonicalClass=classOf[LocalFileSource])
class LocalFileSourceAvroBlueprint extends StaticSourceSerializationBlueprint {
  type S = LocalFileSource
  
  override def createFieldBlueprints(source: S) = {
    "blacklist".use(classOf[StringToListConverter]) ~
    "denylist".use(classOf[StringToListConverter])
  }
}
