/*
 * Declares JSON serialization rules for RemoteWindowsEventLogSource, linked to it through
 * SourceRef. createFieldBlueprints joins nine field blueprints with ~. Two are list fields, for
 * event sources and remote hosts. Three are integer settings, each with its own converter class.
 * The rest are the allowlist and denylist and two boolean flags.
 */
package com.quavenor.collector.canonical.json.blueprints

import com.quavenor.collector.canonical.RemoteWindowsEventLogSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters._
import com.quavenor.util.macros.{FieldSerializationBlueprint, SerializationBlueprintDSL}
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[RemoteWindowsEventLogSource])
class RemoteWindowsEventLogSourceJsonBlueprint extends StaticSourceSerializationBlueprint {
  type S = RemoteWindowsEventLogSource

  override def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] = {
    // Every blueprint here names one field and one converter class. The two boolean flags use
    // different classes, BooleanToOptionNoneAsTrueConverter and
    // BooleanToOptionNoneAsFalseConverter, so changing a flag's converter means choosing between
    // them.
    new SerializationBlueprintDSL[S]("eventSources")
      .use(classOf[ListToSetConverter]) ~
    new SerializationBlueprintDSL[S]("remoteHosts")
      .use(classOf[ListToSetConverter]) ~
    new SerializationBlueprintDSL[S]("renderMessages")
      .use(classOf[BooleanToOptionNoneAsTrueConverter]) ~
    new SerializationBlueprintDSL[S]("sidStyle")
      .use(classOf[IntegerToSidStyleOptionConverter]) ~
    new SerializationBlueprintDSL[S]("eventFormat")
      .use(classOf[IntegerToEventFormatOptionConverter]) ~
    new SerializationBlueprintDSL[S]("eventMessage")
      .use(classOf[IntegerToEventMessageOptionConverter]) ~
    new SerializationBlueprintDSL[S]("allowlist")
      .use(classOf[StringToListConverter]) ~
    new SerializationBlueprintDSL[S]("denylist")
      .use(classOf[StringToListConverter]) ~
    new SerializationBlueprintDSL[S]("isDomainControllerMode")
      .use(classOf[BooleanToOptionNoneAsFalseConverter])
  }
}
