/*
 * Binds the UniversalSource class, through the SourceRef annotation, to a set of per-field
 * serialization rules, each pairing a field name with a converter type. The ~ operator joins these
 * rules into the Set that createFieldBlueprints returns.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.UniversalSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters._
import com.quavenor.util.macros.FieldSerializationBlueprint
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[UniversalSource])
class UniversalSourceAvroBlueprint extends StaticSourceSerializationBlueprint {

  type S = UniversalSource

  override protected def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] =

    ("schemaRef" use[StringToSourceSchemaRefConverter] translator) ~
     ("taskArn" use[StringToOptionConverter] translator) ~
     ("healthState" use[StringToHealthStateConverter] translator) ~
     ("state" use[StringToHealthStateConverter] translator) ~
     ("passwordFields" use[StringToListConverter] translator)
}
