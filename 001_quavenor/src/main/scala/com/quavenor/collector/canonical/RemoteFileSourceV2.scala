/*
 * Holds the settings for reading files from remote hosts over a port as a given user, with
 * password or key credentials and a path expression. Validation checks that the credentials fit
 * the authentication method and that the path expression passes the wildcard validator, joining
 * both results with +++.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.fields.Port
import com.quavenor.collector.canonical.ValidationDSL._
import com.quavenor.util.collector.WildcardPathValidator._
import com.quavenor.util.time.TimeConstants._

import scala.annotation.meta.field

@ForCollector(collectorClass = classOf[InstalledCollector])
case class RemoteFileSourceV2(override val base: SourceBaseProperties,
                              pathExpression: String,
                              blacklist: List[String],
                              remoteHosts: Set[String],
                              remotePort: Port,
                              authMethod: RemoteFileAuthentication.RemoteFileAuthentication,
                              remoteUser: String,
                              @(Password @field) remotePassword: Option[String] = None,
                              keyPath: Option[String] = None,
                              denylist: List[String] = List.empty,
                              @(Password @field) keyPassword: Option[String] = None,
                              @(Internal @field) scanInterval: Long = 30.secondsAsMs,
                              @(Internal @field) maxThreads: Int = 6,
                              enableSudoAccess: Boolean = false)
    extends Source(base) {

  /**
   * No-argument constructor: the required fields are null, Nil or Port(0), and every field that
   * has a default keeps it.
   */
  def this() = this(null, null, Nil, null, Port(0), null, null)

  @Excluded
  override protected def validateImpl = {
    (if (authMethod == RemoteFileAuthentication.Key) {
      (remotePassword.isEmpty && keyPath.nonEmpty) orElse InvalidKeyParameters
    } else {
      (keyPassword.isEmpty && keyPath.isEmpty) orElse InvalidPasswordParameters
    }) +++
      (validatePathExpression(pathExpression) orElse InvalidPathExpression(pathExpression))
  }
}
