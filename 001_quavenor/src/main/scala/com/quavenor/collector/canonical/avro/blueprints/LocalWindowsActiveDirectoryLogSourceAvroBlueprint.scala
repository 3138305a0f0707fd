/*
 * Declares which fields of the Active Directory log source named in SourceRef get serialized, and
 * which converter class handles each one. createFieldBlueprints joins these entries with ~ into
 * one Set, and every entry passes the same inherited translator.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.LocalWindowsActiveDirectoryLogSource
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters._
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.util.macros.SerializationGuideDSL._
import com.quavenor.util.macros.{FieldSerializationBlueprint, SerializationBlueprintDSL}

@SourceRef(canonicalClass = classOf[LocalWindowsActiveDirectoryLogSource])
class LocalWindowsActiveDirectoryLogSourceAvroBlueprint extends StaticSourceSerializationBlueprint {
  /**
   * Ties the source type accepted by createFieldBlueprints to the class named in SourceRef, so the
   * two must change together.
   */
  type S = LocalWindowsActiveDirectoryLogSource

  /**
   * The four string fields are joined inside the parentheses, and then interval is added with a
   * converter class of its own; use takes a Class, not an instance.
   */
  override def createFieldBlueprints(source: S):  Set[FieldSerializationBlueprint] = {
      (new SerializationBlueprintDSL("filter").use(classOf[StringToOptionConverter], translator)
        ~ new SerializationBlueprintDSL("additionalAttr").use(classOf[StringToOptionConverter], translator)
        ~ new SerializationBlueprintDSL("excludedAttr").use(classOf[StringToOptionConverter], translator)
        ~ new SerializationBlueprintDSL("nameSuffixes").use(classOf[StringToOptionConverter], translator)
      ) ~ new SerializationBlueprintDSL("interval").use(classOf[WinActiveDirectoryIntervalLongToOptionConverter], translator)
  }
}
