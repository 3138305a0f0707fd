/*
 * Declares how a RemoteFileSource is serialized: SourceRef binds the blueprint to
 * RemoteFileSource, and createFieldBlueprints joins eight field specs with ~ in a fixed order,
 * five of them naming a converter.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.RemoteFileSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.{AuthMethodConverter, StringToOptionConverter, StringToSetConverter}
import com.quavenor.util.macros._

@SourceRef(canonicalClass = classOf[RemoteFileSource])
class RemoteFileSourceAvroBlueprint extends StaticSourceSerializationBlueprint {
  type S = RemoteFileSource

  /**
   * Five fields pass a second string to use, such as "hostName" for remoteHosts; keyPath,
   * keyPassword and authMethod give only their own name.
   */
  override def createFieldBlueprints(source: RemoteFileSource) = {
    "remoteHosts".use[StringToSetConverter]("hostName") ~
    "remotePath".use("fileName") ~
    "remotePort".use("port") ~
    "remoteUser".use("userName") ~
    "remotePassword".use[StringToOptionConverter]("password") ~
    "keyPath".use[StringToOptionConverter] ~
    "keyPassword".use[StringToOptionConverter] ~
    "authMethod".use[AuthMethodConverter]
  }
}
