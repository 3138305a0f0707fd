/*
 * Streams one container's log frames into the blade's pipeline as log entries, with multiline
 * handling and a saved timestamp position. The restore value given at construction, or a later
 * restoreLastStoredPosition call, sets lastTimestamp. getMonitorCommand reads that timestamp and
 * starts either from the configured cutoff or from the timestamp itself. When it starts from the
 * timestamp it switches on needDedup for the frame consumer that makeMessageUnitInProcessor
 * builds.
 */
package com.quavenor.collector.blade.docker

import java.util.concurrent.atomic.AtomicBoolean

import com.github.dockerjava.api.command.LogContainerCmd
import com.github.dockerjava.api.model.Frame
import com.quavenor.collector.input.MultilineInput
import com.quavenor.util.pipeline.Processor
import com.quavenor.util.time.TimeSource

class DockerLogInput(val container: DockerContainer, val blade: DockerLogBlade, restore: AccurateTimestamp)
    extends DockerContainerInput[LogContainerCmd, Frame, DockerLogEntry]
    with DockerMessageInputHelper[DockerLogEntry] with MultilineInput[DockerLogEntry] with TimeSource {
  /**
   * Shared with the frame consumer, and set only when a stream resumes from a stored timestamp.
   */
  private val needDedup = new AtomicBoolean(false)

  setBladePipeline(blade._pipeline)
  setMessageFilter(blade.messageFilter)

  def isFinalIngested = finalIngested.get()

  override def category = "dockerlog"

  override def getPositionToSave: String = lastTimestamp.get().toString

  override def restoreLastStoredPosition(pos: String): Unit = {
    _savedPosition = pos
    lastTimestamp.set(AccurateTimestamp.apply(pos))
  }

  override def makeMessageUnitInProcessor(): Processor[DockerLogEntry,DockerLogEntry] = {
    new DockerLogFrameConsumer(this._posForUnconverted, needDedup, lastTimestamp, manager, inputId)
  }

  // A known restore value goes through the same path as a stored position, so both _savedPosition
  // and lastTimestamp are set.
  if (restore != AccurateTimestamp.Unknown) {
    info(s"restore the timestamp - [$restore]")
    restoreLastStoredPosition(restore.toString)
  }

  protected def manager = blade.manager

  protected def getMonitorCommand = {
    flush()
    val timestamp = lastTimestamp.get()
    // Unknown means no timestamp was restored or recorded yet, so the stream starts from the
    // configured start-time cutoff and dedup stays off.
    if (timestamp == AccurateTimestamp.Unknown) {
      val ignoreOlderThanStartTime = blade.getConfig.ignoreOlderThanStartTime;
      info("No lastTimestamp found, treat as a new container. cutoff=" + ignoreOlderThanStartTime)
      client.getLogContainerCmd(inputId, ignoreOlderThanStartTime);
    } else {
      info("LastTimestamp found, dedup until " + timestamp + ".")
      needDedup.set(true)
      // Resume from the last seen timestamp; overlapping entries are deduplicated downstream
      client.getLogContainerCmd(inputId, timestamp.millis)
    }
  }

  protected def writeToPipeline(native: Frame) {
    updateThreadName
    val log = DockerLogEntry(native, skipSanitize = true)
    Option(pipeline) match {
      case None => debug(s"Drop log on [${log.time}] because pipeline is null")
      case Some(p) => p << log
    }
  }
}
