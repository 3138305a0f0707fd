/*
 * Joins Docker log frames into complete lines and passes them on, dropping replayed lines until
 * one is newer than a saved timestamp. process adds each frame's text to the buffer and sends only
 * when the text ends in \n or \r, so "abc" followed by "def\n" becomes one entry "abcdef\n"
 * carrying the second frame. flush sends any leftover text, tagged with the last frame seen. Both
 * paths go through sendLogWithDedup, which records the timestamp in posForUnconverted, sends the
 * entry and then stores the time in lastTimestamp and the manager.
 */
package com.quavenor.collector.blade.docker

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}

import com.github.dockerjava.api.model.{Frame, StreamType}
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{FlushableProcessor, Wire}

class DockerLogFrameConsumer(posForUnconverted: ConcurrentLinkedQueue[String],
                        needDedup: AtomicBoolean,
                        lastTimestamp: AtomicReference[AccurateTimestamp],
                        manager: DockerLogManager,
                        inputId: String)
  extends FlushableProcessor[DockerLogEntry, DockerLogEntry] with Logging {

  private[collector] val buffer = new StringBuffer()

  /**
   * An empty RAW frame gives flush a frame to attach even if process has never run.
   */
  private[collector] var lastFrame = new Frame(StreamType.RAW, Array.empty[Byte])

  override def process(in: Wire[DockerLogEntry], ref: DockerLogEntry, outs: Seq[Wire[DockerLogEntry]]): Unit = {
    buffer.append(ref.message)
    lastFrame = ref.native

    // A line that does not end with \n (or \r) is treated as incomplete
    // and stays buffered until a line ending arrives or flush is called
    if (!ref.message.endsWith("\n") && !ref.message.endsWith("\r")) {
      return
    }

    val payload = buffer.toString
    buffer.setLength(0)

    val log = DockerLogEntry(ref.native, payload)
    sendLogWithDedup(log)
  }

  override def flush(): Unit = {
    val payload = buffer.toString
    buffer.setLength(0)

    if (payload.nonEmpty) {
      val log = DockerLogEntry(lastFrame, payload)
      sendLogWithDedup(log)
    }
  }

  private[collector] def sendLogWithDedup(log: DockerLogEntry): Unit = {
    if (log.message.isEmpty) return

    val toWriteLog = if (needDedup.get()) {
      // needDedup is checked again inside the lock because another call may have cleared it while
      // this one was waiting.
      synchronized {
        if (needDedup.get()) {
          // Dedup stops at the first log newer than the last saved timestamp
          if (log.time > lastTimestamp.get()) {
            info(s"stop dedup at log with ${log.time}")
            needDedup.set(false)
            true
          } else {
            debug(s"Drop log on [${log.time}] because dedup before [${lastTimestamp.get()}]")
            false
          }
        } else true
      }
    } else true

    if (toWriteLog) {
      posForUnconverted.offer(log.time.toString)
      send(log)

      // Entries with an Unknown time are still sent but do not move the saved resume point.
      if (log.time != AccurateTimestamp.Unknown) {
        lastTimestamp.set(log.time)
        manager.updateLastSavedTimestamp(inputId, log.time)
      } else {
        warn(s"Skip updating lastTimestamp due to timestamp missing, message-${log.message}")
      }
    }
  }

}
