/*
 * Holds settings for a source built from commands or a script, with optional file, working
 * directory, extension and timeout, plus a cron string checked by Quartz.
 */
package com.quavenor.collector.canonical

import java.io.File

import com.quavenor.util.validation.ValidationNel
import org.quartz.CronExpression

@ForCollector(collectorClass = classOf[InstalledCollector])
case class ScriptSource(override val base: SourceBaseProperties,

                        commands: List[String],

                        cronExpression: String,

                        scriptFile: Option[File] = None,

                        script: Option[String] = None,

                        workingDir: Option[File] = None,

                        extension: Option[String] = None,

                        timeout: Option[Long] = None) extends Source(base) {

  /**
   * The no-argument constructor leaves base, commands and cronExpression null and every optional
   * field None.
   */
  def this() = this(null, null, null)

  import com.quavenor.collector.canonical.ValidationDSL._

  /**
   * Only the cron string is validated; when Quartz's isValidExpression returns false, the check
   * yields InvalidCronExpression carrying the rejected string.
   */
  @Excluded
  override protected def validateImpl: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    (CronExpression.isValidExpression(cronExpression)
      orElse(InvalidCronExpression(cronExpression)))
  }
}
