/*
 * Tells how AlertSource fields are serialized: SourceRef binds this blueprint to AlertSource, and
 * createFieldBlueprints chains one entry per field with ~, each naming a field and the converter
 * class used for it.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.AlertSource
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters._
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass=classOf[AlertSource])
class AlertSourceAvroBlueprint extends StaticSourceSerializationBlueprint {
  type S = AlertSource
  
  override def createFieldBlueprints(source: S) = {
    "scriptFile".use("file", classOf[StringToFileOptionConverter]) ~
    "workingDir".use(classOf[StringToFileOptionConverter]) ~
    "commands".use("script.command", classOf[MultiEntrySequenceToListConverter]) ~ 
    "timeout".use(classOf[LongToOptionConverter])

  }
}
