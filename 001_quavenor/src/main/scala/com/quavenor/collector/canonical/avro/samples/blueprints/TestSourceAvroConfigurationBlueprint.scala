/*
 * Binds the TestSource sample class, through SourceRef, to two field rules joined by ~. The first
 * rule gives aRequiredString the name someOtherName, and the second gives anOption a
 * StringToOptionConverter.
 */
package com.quavenor.collector.canonical.avro.samples.blueprints

import com.quavenor.collector.canonical.avro._
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters._
import com.quavenor.collector.canonical.reflect.samples.TestSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.util.macros.FieldSerializationBlueprint

@SourceRef(canonicalClass = classOf[TestSource])
class TestSourceAvroConfigurationBlueprint extends StaticSourceSerializationBlueprint {
  type S = TestSource

  override def createFieldBlueprints(source: TestSource): Set[FieldSerializationBlueprint] = (
    ("aRequiredString" use "someOtherName" using translator) ~
    ("anOption" use[StringToOptionConverter] translator)
  )
}
