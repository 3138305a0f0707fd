/*
 * Describes how to reach one remote host over SSH and opens an authenticated trilead Connection to
 * it. fromConfig builds it from a settings map, and connect then opens the socket, checks the host
 * key and signs in by password or key file.
 */
package com.quavenor.collector.blade.wildcard.remote

import java.io.File

import com.quavenor.collector.input.ServerHostKeyVerifierImpl
import com.quavenor.util.log.Logging
import com.trilead.ssh2.Connection

/**
 * The strings "password" and "key" are the only values the authMethod setting accepts through
 * withName.
 */
object SshAuthMethod extends Enumeration {
  val Password = Value("password")
  val Key = Value("key")
}

case class SshConnectionConfig(host: String,
                               port: Int = 22,
                               username: String,
                               password: Option[String] = None,
                               keyPath: Option[String] = None,
                               keyPassword: Option[String] = None,
                               authMethod: SshAuthMethod.Value = SshAuthMethod.Password,
                               enableSudoAccess: Boolean = false) extends Logging {
  // Key authentication needs a key file.
  require((authMethod != SshAuthMethod.Key) || keyPath.isDefined)

  def connect(): Connection = {
    val connection = new Connection(host, port)
    val hostKeyVerifier = new ServerHostKeyVerifierImpl
    connection.connect(hostKeyVerifier)

    authMethod match {
      case SshAuthMethod.Password =>
        // A missing password is sent as an empty string instead of failing here.
        connection.authenticateWithPassword(username, password.getOrElse(""))
      case SshAuthMethod.Key =>
        // keyPath.get cannot fail because the constructor check guarantees a path for key
        // authentication; an absent passphrase is passed as null.
        connection.authenticateWithPublicKey(username, new File(keyPath.get), keyPassword.orNull)
    }
    connection
  }
}

object SshConnectionConfig {
  /**
   * Missing remoteHosts, remoteUser or authMethod makes the map lookup throw; a remotePort of
   * "2222" gives port 2222, and an absent one gives 22.
   */
  def fromConfig(config: Map[String, String]): SshConnectionConfig = new SshConnectionConfig(
    host = config("remoteHosts"),
    port = config.get("remotePort").getOrElse("22").toInt,
    username = config("remoteUser"),
    password = config.get("remotePassword"),
    keyPath = config.get("keyPath"),
    keyPassword = config.get("keyPassword"),
    authMethod = SshAuthMethod.withName(config("authMethod")),
    enableSudoAccess = config.getOrElse("enableSudoAccess", "false").toBoolean
  )
}
