/*
 * Defines an alert source for installed collectors that holds commands, an optional script file, a
 * working directory and a timeout. It validates only when timestamp parsing is off and no
 * timestamp format is set.
 */
package com.quavenor.collector.canonical

import java.io.File

import com.quavenor.util.validation.ValidationNel

import ValidationDSL._

@ForCollector(classOf[InstalledCollector])
case class AlertSource(override val base: SourceBaseProperties,
                       commands: List[String],
                       scriptFile: Option[File] = None,
                       workingDir: Option[File] = None,
                       timeout: Option[Long] = None) extends Source(base) {
  def this() {
    this(null, null)
  }

  @Excluded protected override def validateImpl: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    // If any timestamp setting is present, the failure carries all three current values.
    !timestampParsing && timestampFormat.isEmpty && timestampFormats.isEmpty orElse
      InvalidTimestampSettings(timestampParsing, timestampFormat, timestampFormats)
  }
}
