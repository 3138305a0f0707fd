/*
 * Declares the JSON field blueprints for UniversalSource and links them to it by SourceRef.
 * createFieldBlueprints chains five field entries with ~, and each entry names a field and its
 * converter: config, schemaRef, taskArn, healthState and state.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.UniversalSource
import com.quavenor.collector.canonical.reflect.converters._
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.util.macros.SerializationBlueprintDSL
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[UniversalSource])
class UniversalSourceJsonBlueprint extends StaticSourceSerializationBlueprint {

  type S = UniversalSource

  override def createFieldBlueprints(source: S) = {
    new SerializationBlueprintDSL("config").use[StringConfigToJSONConverter] ~
    new SerializationBlueprintDSL("schemaRef").use[JsonToSourceSchemaRefConverter] ~
    new SerializationBlueprintDSL("taskArn").use[StringToOptionConverter] ~
    new SerializationBlueprintDSL("healthState").use[JsonToHealthStateConverter] ~
    new SerializationBlueprintDSL("state").use[JsonToHealthStateConverter]
  }
}
