/*
 * Lists the field blueprints for serializing RemoteWindowsEventLogSource to Avro. `use` appears in
 * three forms: with a converter class alone, with a second name and a converter class, or with a
 * second name alone, as for remoteUser and remotePassword. `~` joins the entries into the set that
 * createFieldBlueprints returns.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.RemoteWindowsEventLogSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.{BooleanToOptionNoneAsFalseConverter, BooleanToOptionNoneAsTrueConverter, IntegerToEventFormatOptionConverter, IntegerToEventMessageOptionConverter, IntegerToSidStyleOptionConverter, StringToListConverter, StringToSetConverter}
import com.quavenor.util.macros.FieldSerializationBlueprint
import com.quavenor.util.macros.SerializationGuideDSL._

@SourceRef(canonicalClass = classOf[RemoteWindowsEventLogSource])
class RemoteWindowsEventLogSourceAvroBlueprint extends StaticSourceSerializationBlueprint {
  type S = RemoteWindowsEventLogSource

  override def createFieldBlueprints(source: S): Set[FieldSerializationBlueprint] = {
    ("remoteHosts" use ("hosts", classOf[StringToSetConverter])) ~
    ("eventSources" use ("enabledLogFiles", classOf[StringToSetConverter])) ~
    ("remoteUser" use ("username")) ~
    ("remotePassword" use ("password")) ~
    ("renderMessages" use classOf[BooleanToOptionNoneAsTrueConverter]) ~
    ("sidStyle" use classOf[IntegerToSidStyleOptionConverter]) ~
    ("eventFormat" use classOf[IntegerToEventFormatOptionConverter]) ~
    ("eventMessage" use classOf[IntegerToEventMessageOptionConverter]) ~
    ("allowlist" use classOf[StringToListConverter]) ~
    ("denylist" use classOf[StringToListConverter]) ~
    ("isDomainControllerMode" use classOf[BooleanToOptionNoneAsFalseConverter])
  }
}
