/*
 * Binds the single JSON field "wmiQueries" of LocalWindowsPerfMonSource to ToWMIQueryConverter;
 * the SourceRef annotation and type S both name that canonical class.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.LocalWindowsPerfMonSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.ToWMIQueryConverter
import com.quavenor.util.macros.FieldSerializationBlueprint
import com.quavenor.util.macros.SerializationBlueprintDSL
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[LocalWindowsPerfMonSource])
class LocalWindowsPerfMonSourceJsonBlueprint extends StaticSourceSerializationBlueprint {

  type S = LocalWindowsPerfMonSource

  /**
   * The parameter is typed through the alias S, which resolves to LocalWindowsPerfMonSource, so
   * this override still takes the canonical class.
   */
  override def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] = {
      new SerializationBlueprintDSL("wmiQueries") use classOf[ToWMIQueryConverter]
  }
}
