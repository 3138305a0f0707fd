/*
 * Maps five JSON fields of LocalWindowsActiveDirectoryLogSource to converter classes: four fields
 * share StringToOptionConverter, while "interval" gets its own converter. The ~ operator joins
 * these per-field pairings into the Set that createFieldBlueprints returns.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.LocalWindowsActiveDirectoryLogSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.{StringToOptionConverter, WinActiveDirectoryIntervalLongToOptionConverter}
import com.quavenor.util.macros.FieldSerializationBlueprint
import com.quavenor.util.macros.SerializationBlueprintDSL
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[LocalWindowsActiveDirectoryLogSource])
class LocalWindowsActiveDirectoryLogSourceJsonBlueprint extends StaticSourceSerializationBlueprint {

  /**
   * Binding S to the canonical class keeps this blueprint's abstract type in line with the class
   * named in SourceRef.
   */
  type S = LocalWindowsActiveDirectoryLogSource

  /**
   * Field names are plain strings, so each must match the canonical field name exactly; the source
   * argument is never read.
   */
  override def createFieldBlueprints(source: LocalWindowsActiveDirectoryLogSource): Set[FieldSerializationBlueprint] = {
    ((new SerializationBlueprintDSL("filter") use classOf[StringToOptionConverter])
      ~ (new SerializationBlueprintDSL("additionalAttr") use classOf[StringToOptionConverter])
      ~ (new SerializationBlueprintDSL("excludedAttr") use classOf[StringToOptionConverter])
      ~ (new SerializationBlueprintDSL("nameSuffixes") use classOf[StringToOptionConverter])
      ~ (new SerializationBlueprintDSL("interval") use classOf[WinActiveDirectoryIntervalLongToOptionConverter]))
  }
}
