/*
 * Declares how the fields of the event log source named in SourceRef are serialized.
 * createFieldBlueprints pairs each field name with a converter class and the shared translator,
 * and joins the seven entries with ~ into one Set.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.LocalWindowsEventLogSource
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters._
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.util.macros.SerializationGuideDSL._
import com.quavenor.util.macros.{FieldSerializationBlueprint, SerializationBlueprintDSL}

@SourceRef(canonicalClass = classOf[LocalWindowsEventLogSource])
class LocalWindowsEventLogSourceAvroBlueprint extends StaticSourceSerializationBlueprint {
  /**
   * Fixes the parameter type of createFieldBlueprints to the class given in SourceRef.
   */
  type S = LocalWindowsEventLogSource

  /**
   * Only eventSources uses the form of use that also takes a second name, logNames; the other six
   * give just the field name. allowlist and denylist share StringToListConverter.
   */
  override def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] = {
    (new SerializationBlueprintDSL("eventSources").use("logNames", classOf[StringToSetConverter], translator)
      ~ new SerializationBlueprintDSL("renderMessages").use(classOf[BooleanToOptionNoneAsTrueConverter], translator)
      ~ new SerializationBlueprintDSL("sidStyle").use(classOf[IntegerToSidStyleOptionConverter], translator)
      ~ new SerializationBlueprintDSL("eventFormat").use(classOf[IntegerToEventFormatOptionConverter], translator)
      ~ new SerializationBlueprintDSL("eventMessage").use(classOf[IntegerToEventMessageOptionConverter], translator)
      ~ new SerializationBlueprintDSL("allowlist").use(classOf[StringToListConverter], translator)
      ) ~ new SerializationBlueprintDSL("denylist").use(classOf[StringToListConverter], translator)
  }
}
