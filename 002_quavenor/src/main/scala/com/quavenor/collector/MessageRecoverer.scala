/*
 * Resends compressed message files left in a temporary dump directory through a transmitter from
 * the factory. `start` queues the first run at once, and each online run queues the next twelve
 * hours later. The `running` flag and the `pending` future are shared by `start`, `stop` and the
 * executor thread. A file is deleted after a successful send; a failed file is kept for retry
 * until it is older than seven days.
 */
package com.quavenor.collector

import java.io.{ByteArrayInputStream, File}
import java.util.zip.InflaterInputStream
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.concurrent.{TimeUnit, ScheduledExecutorService, ScheduledFuture}
import java.util.concurrent.atomic.AtomicBoolean
import java.nio.ByteBuffer

import com.quavenor.util.log.Logging
import org.apache.commons.io.{FileUtils, IOUtils}
import com.github.luben.zstd.ZstdInputStreamNoFinalizer
import com.quavenor.scala.collector.CommonsHTTPTransmitter
import org.apache.avro.util.Utf8
import com.quavenor.util.time.{TimeConstants, TimeSource}

import org.digitalresearch.avrox.messaging.MessagingContext
import TimeConstants._

import com.quavenor.collector.state.CollectorStateMachine
import com.quavenor.collector.state.CollectorControl

class MessageRecoverer(transmitterFactory: TransmitterFactory,
                       scheduledExecutor: ScheduledExecutorService) extends TimeSource with Logging {

  /**
   * Each plain file here is treated as one compressed message body; subdirectories are logged and
   * skipped.
   */
  val dumpDir = new File(System.getProperty("java.io.tmpdir"), "sumo-corrupted")
  private val preEncodingLengthKey = new Utf8("preEncodingLength")
  private val compressedKey = new Utf8("compressed")
  private val running = new AtomicBoolean(false)
  /**
   * Volatile because runs on the executor thread replace it while `stop` may read it from another
   * thread.
   */
  @volatile private var pending: ScheduledFuture[_] = null

  def start() {
    // compareAndSet means repeated `start` calls begin only one chain of runs.
    if (running.compareAndSet(false, true)) {
      scheduleRecover(0)
    }
  }

  def stop() {
    running.set(false)
    val p = pending
    // cancel(false) does not interrupt a run that is already executing.
    if (p != null) p.cancel(false)
  }

  def scheduleRecover(delayInHours: Long) {
    pending = scheduledExecutor.schedule(
      new Runnable {
        def run() {
          recover()
        }
      },
      delayInHours,
      TimeUnit.HOURS
    )
  }

  def recover() {
    // When not online, this checks again in one hour rather than twelve; once stopped, no further run is scheduled.
    if (running.get() && CollectorStateMachine.isCurrentStateDescendantOf(CollectorControl.Online)) {
      info("Trying to recover messages....")
      // For example, with a now of 1,000,000,000 ms the cutoff is 1,000,000,000 minus 604,800,000,
      // which is 395,200,000 ms.
      val cutOff = now - 7.daysAsMs
      if (!dumpDir.exists() || !dumpDir.canRead) {
        info("Can't access dump dir....")
      } else {
        val allFiles = dumpDir.listFiles
        // A transmitter is created only when the directory has entries, so an empty directory
        // sends nothing and starts nothing.
        val transmitterOpt = if (allFiles.isEmpty) {
          None
        } else {
          val transmitter = transmitterFactory.createTransmitter()

          transmitter.start()
          Some(transmitter)
        }

        allFiles.foreach( (file) => {
          if (!file.isFile ) {
            info("Skip directory " + file.getCanonicalPath)
          } else { try {
            val compressedBytes = FileUtils.readFileToByteArray(file)
            // The pile was written in zstd or deflate; its size uncompressed becomes the
            // preEncodingLength metadata.
            val in = new ByteArrayInputStream(compressedBytes)
            val decoded = if (CommonsHTTPTransmitter.isZstd(compressedBytes)) new ZstdInputStreamNoFinalizer(in) else new InflaterInputStream(in)
            // The stream is decompressed only to count its bytes, and it is closed even if
            // decoding throws.
            val origSize = try IOUtils.toByteArray(decoded).length finally decoded.close()

            val context = new MessagingContext
            context.getMessageMeta().put(preEncodingLengthKey, Charset.forName("UTF-8").encode(Integer.toString(origSize)))
            context.getMessageMeta().put(compressedKey, Charset.forName("UTF-8").encode("true"))
            val buffers = new ArrayList[ByteBuffer](1)
            buffers.add(ByteBuffer.wrap(compressedBytes))
            // The original compressed bytes are sent unchanged. The option is Some here because
            // allFiles is non-empty.
            transmitterOpt.get.writeBuffers(context, buffers)
            info("Successfully send " + file.getCanonicalPath)
            // A file that cannot be deleted stays behind and is sent again on the next run.
            if (!FileUtils.deleteQuietly(file)) {
              info("Failed to delete file " + file.getCanonicalPath())
            }
          } catch {
            case t:Throwable => {
              info(t, "Failed to process file " + file.getCanonicalPath())
              // A send or decode failure keeps the file unless it was last modified before the
              // cutoff.
              if (file.lastModified() < cutOff) {
                if (!FileUtils.deleteQuietly(file)) {
                  info("Failed to delete file " + file.getCanonicalPath())
                }
              }
            }
          }
        } } )
        // One transmitter serves every file in the run and is stopped once at the end.
        transmitterOpt.foreach(_.stop())
      }
      // schedule next run in 12 hours
      scheduleRecover(12)
    } else {
      info("skip this run since it is offline")
      if (running.get()) scheduleRecover(1)
    }

    info("Done recovering messages....")
  }

}
