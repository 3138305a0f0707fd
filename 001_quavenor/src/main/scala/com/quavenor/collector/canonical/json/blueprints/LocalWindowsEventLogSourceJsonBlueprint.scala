/*
 * Lists seven JSON fields of LocalWindowsEventLogSource, each paired with a converter class, and
 * chains them with ~ into the Set returned by createFieldBlueprints. The wildcard converters
 * import brings in every converter class used here.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.LocalWindowsEventLogSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters._
import com.quavenor.util.macros.FieldSerializationBlueprint
import com.quavenor.util.macros.SerializationBlueprintDSL
import com.quavenor.util.macros.SerializationGuideDSL._

/**
 * SourceRef ties this blueprint to LocalWindowsEventLogSource, and type S must name the same
 * class.
 */
@SourceRef(canonicalClass = classOf[LocalWindowsEventLogSource])
class LocalWindowsEventLogSourceJsonBlueprint extends StaticSourceSerializationBlueprint {

  type S = LocalWindowsEventLogSource

  /**
   * "allowlist" and "denylist" share StringToListConverter, while sidStyle, eventFormat and
   * eventMessage each use a separate converter. As in the other blueprints, the source argument is
   * never read.
   */
  override def createFieldBlueprints(source: LocalWindowsEventLogSource): Set[FieldSerializationBlueprint] = {
    ((new SerializationBlueprintDSL("eventSources") use classOf[ListToSetConverter])
      ~ (new SerializationBlueprintDSL("renderMessages") use classOf[BooleanToOptionNoneAsTrueConverter])
      ~ (new SerializationBlueprintDSL("sidStyle") use classOf[IntegerToSidStyleOptionConverter])
      ~ (new SerializationBlueprintDSL("eventFormat") use classOf[IntegerToEventFormatOptionConverter])
      ~ (new SerializationBlueprintDSL("eventMessage") use classOf[IntegerToEventMessageOptionConverter])
      ~ (new SerializationBlueprintDSL("allowlist") use classOf[StringToListConverter])
      ~ (new SerializationBlueprintDSL("denylist") use classOf[StringToListConverter]))
  }
}
