/*
 * Defines a hosted polling source with a scan interval, a paused flag and an optional credential
 * key that a URL token is derived from. When no key is passed, a fresh one is generated at
 * construction, and validation checks only the scan interval.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.ValidationDSL.RichBoolean
import com.quavenor.collector.canonical.util.CollectorPasswordUtils
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeConstants.TimeIntWrapper
import com.quavenor.util.validation.ValidationNel

import scala.annotation.meta.field

@ForCollector(collectorClass = classOf[HostedCollector])
case class PollingSource(override val base: SourceBaseProperties,
                         scanInterval: Long = 5.minutesAsMs,
                         paused: Boolean = false,
                         @(Internal @field) credentialKey: Option[String] = Some(CollectorPasswordUtils.generateCredentialKey()))
  extends Source(base) with Logging {
  /**
   * The no-argument constructor leaves base null, but still applies the defaults, so it also
   * generates a new credential key.
   */
  def this() = this(null)

  // Only an explicit null argument reaches this check, and it just logs without stopping
  // construction.
  if (credentialKey == null) {
    error(s"Credential key on PollingSource creation is ${credentialKey}")
  }

  /**
   * The token is rebuilt on every call, and the wildcard also matches a null Option.
   */
  def urlToken: Option[String] = credentialKey match {
    case Some(validKey) =>
      debug("Creating Url token for valid key")
      Some(HttpSource.getUrlToken(id, validKey))
    case _ =>
      debug(s"Not creating urlToken for ${credentialKey}")
      None
  }

  @Excluded
  override def validateImpl: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    // Azure metrics sources need at least one minute; others at least one second, or -1
    def isScanIntervalValid: Boolean = contentType match {
      case Some(t: ContentType) if t.contentType == ContentTypeEnum.AzureMetrics =>
        scanInterval >= 1.minutesAsMs
      case _ =>
        (scanInterval >= 1.secondsAsMs) || scanInterval == -1L
    }
    // A false check yields InvalidScanInterval with the rejected value, so 500 ms fails for a
    // non-Azure source, and -1 passes there but fails for Azure metrics.
    isScanIntervalValid orElse InvalidScanInterval(scanInterval)
  }
}
