/*
 * Declares the JSON field blueprints for the sample TestSource and links them to it by SourceRef.
 * Two entries are chained with ~: aRequiredString is given only the string someOtherName and no
 * converter type, and anOption uses ToOptionConverter.
 */
package com.quavenor.collector.canonical.json.samples.blueprints

import com.quavenor.collector.canonical.reflect.converters._
import com.quavenor.collector.canonical.reflect.samples.TestSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.util.macros.SerializationBlueprintDSL

@SourceRef(canonicalClass = classOf[TestSource])
class TestSourceJsonBlueprint extends StaticSourceSerializationBlueprint {

  type S = TestSource

  override def createFieldBlueprints(source: TestSource) = {
    new SerializationBlueprintDSL("aRequiredString")
      .use("someOtherName") ~
    new SerializationBlueprintDSL("anOption")
      .use[ToOptionConverter]
  }
}
