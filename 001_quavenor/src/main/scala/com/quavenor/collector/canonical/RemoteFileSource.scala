/*
 * Describes a remote file source, with hosts, port, user and password or key authentication, and
 * checks that its settings agree; the authentication check is joined with +++ to a check on the
 * remote path expression.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.fields.Port
import com.quavenor.util.collector.RemotePathValidator
import com.quavenor.collector.canonical.ValidationDSL._

import scala.annotation.meta.field

@ForCollector(collectorClass = classOf[InstalledCollector])
case class RemoteFileSource(override val base: SourceBaseProperties, remotePath: String, remoteHosts: Set[String],
  remotePort: Port, authMethod: RemoteFileAuthentication.RemoteFileAuthentication, remoteUser: String,
  @(Password @field) remotePassword: Option[String] = None, keyPath: Option[String] = None,
  @(Password @field) keyPassword: Option[String] = None) extends Source(base) {

  /**
   * Key authentication needs a key path and no remote password; any other method needs neither key
   * path nor key password, so Password with a key path gives InvalidPasswordParameters.
   */
  @Excluded
  override protected def validateImpl = {
    // Any method other than key authentication is validated as password authentication
    (if (authMethod == RemoteFileAuthentication.Key)
      remotePassword.isEmpty && keyPath.nonEmpty orElse InvalidKeyParameters
    else
      keyPassword.isEmpty && keyPath.isEmpty orElse InvalidPasswordParameters
    ) +++ (RemotePathValidator.validatePathExpression(remotePath) orElse InvalidPathExpression(remotePath))
  }

  /**
   * Required fields get null and the port 0, while the optional fields keep their None defaults.
   */
  def this() = this(null: SourceBaseProperties, null: String, null: Set[String], new Port(0), null: RemoteFileAuthentication.RemoteFileAuthentication, null: String)
}

object RemoteFileAuthentication extends Enumeration {
  type RemoteFileAuthentication = Value

  val Password = Value("password")
  val Key = Value("key")
}
