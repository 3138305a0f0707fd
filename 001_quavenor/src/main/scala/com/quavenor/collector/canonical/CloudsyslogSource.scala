package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.util.CollectorPasswordUtils
import com.quavenor.interchange.types.SourceId
import com.quavenor.util.configuration.StableObfuscator

import scala.annotation.meta.field

/**
 * Unless one is passed, each new instance generates its own credentialKey.
 */
@ForCollector(classOf[HostedCollector])
case class CloudsyslogSource
(override val base: SourceBaseProperties,
 @(Internal @field) credentialKey: String = CollectorPasswordUtils.generateCredentialKey(CloudsyslogSource.TokenLength)) extends Source(base) {
  /**
   * Passes only a null base, so the default generator still supplies a fresh credentialKey.
   */
  def this() {
    this(null)
  }

  /**
   * Recomputed on every call from id and credentialKey.
   */
  def token: String = CloudsyslogSource.getToken(id, credentialKey)

  @Excluded
  override def sendingHeartbeats: Boolean = false
}

object CloudsyslogSource {
  val TokenLength = 32
  // Suffix appended to every token
  val PEN = "@41123"

  def getToken(sourceId: SourceId, credentialKey: String): String = s"${StableObfuscator.obfuscate(s"$sourceId:$credentialKey")}$PEN"

  def parseToken(token: String): ParsedToken = {
    try {
      // Splits on ':'; a missing colon or a non-numeric first part throws, and that is rethrown as
      // TokenParseException.
      val parts = StableObfuscator.unobfuscate(token).split(":")
      ParsedToken(parts(0).toLong, parts(1))
    } catch {
      case e: Exception => throw new TokenParseException(e)
    }
  }
}
