/*
 * Describes a local-file source for the installed collector: a wildcard path expression, blacklist
 * and denylist patterns, and internal scan-interval and thread-count settings. Validation gathers
 * every failure instead of stopping at the first one, and the charset check treats illegal names
 * as unsupported.
 */
package com.quavenor.collector.canonical

import java.nio.charset.Charset

import scala.annotation.meta.field
import scala.util.Try

import com.quavenor.collector.canonical.ValidationDSL._
import com.quavenor.util.collector.WildcardPathValidator
import com.quavenor.util.time.TimeConstants._
import com.quavenor.util.validation.ValidationNel
import com.quavenor.util.validation.ValidationNel._

@ForCollector(collectorClass = classOf[InstalledCollector])
case class LocalFileSource(override val base: SourceBaseProperties,
                           val pathExpression: String,
                           val blacklist: List[String] = List.empty,
                           val denylist: List[String] = List.empty,
                           @(Internal @field) val scanInterval: Long = 2.secondsAsMs,
                           @(Internal @field) val maxThreads: Int = 6) extends Source(base) {
  /**
   * The no-argument constructor leaves base and path null, while the list, interval and thread
   * defaults still apply.
   */
  def this() = this(null, null)

  /**
   * The checks are joined with +++, so failures add up. The list patterns fold from a success
   * seed, so empty lists add nothing, and two bad entries give two InvalidPathExpression failures.
   */
  @Excluded
  override protected def validateImpl: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    (isPathExpressionValid orElse InvalidPathExpression(pathExpression)) +++
      (isScanIntervalValid orElse InvalidScanInterval(scanInterval)) +++
      (isMaxThreadsValid orElse InvalidMaxThreadCount(maxThreads)) +++
      // every blacklist and denylist pattern must be a valid path expression
      (blacklist ::: denylist).map(s => WildcardPathValidator.validatePathExpression(s, true) orElse InvalidPathExpression(s))
        .fold(().successNel)(_ +++ _)
  }

  @Excluded
  override protected def charsetValidation: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    // Charset.isSupported throws, rather than returning false, for a syntactically illegal name, so that counts as unsupported.
    Try(Charset.isSupported(charsetName)).getOrElse(false) orElse InvalidCharsetName(charsetName)
  }

  private def isPathExpressionValid: Unit = WildcardPathValidator.validatePathExpression(pathExpression)

  private def isScanIntervalValid: Boolean = {
    // Zero is accepted and only a negative interval fails, so -1 yields InvalidScanInterval(-1).
    scanInterval >= 0.secondsAsMs
  }

  private def isMaxThreadsValid: Boolean = {
    // At least one thread is required, so 0 yields InvalidMaxThreadCount(0).
    maxThreads > 0
  }
}
