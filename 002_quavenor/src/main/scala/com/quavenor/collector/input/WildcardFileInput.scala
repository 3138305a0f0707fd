package com.quavenor.collector.input

import java.io.FileNotFoundException
import java.time.Duration

import com.quavenor.collector.blade.wildcard.{FileMeta, WildcardBlade}
import com.quavenor.collector.processor.MessageAccountingProcessor
import com.quavenor.collector.CollectorProperties
import com.quavenor.util.{Throttler, Util}
import com.quavenor.util.audit.{AuditInfo, SingleConsumer}
import com.quavenor.util.collector.MediaType
import com.quavenor.util.log.Logging
import com.quavenor.util.io.SimpleRandomAccessFile
import com.quavenor.util.pipeline.Processor
import com.quavenor.util.time.TimeSource

import scala.util.Try

trait WildcardFileInput extends AbstractFileInput with ResumableLogFileInput with TimeSource {

  override def isRequestAccountingEnabled: Boolean = {
    CollectorProperties.EnableAccountingForWildCardBlade.get
  }

  override def makeMessageAccountant: Option[Processor[List[MessageWithPosition[String]], List[MessageWithPosition[String]]]] = Some(
    new MessageAccountingProcessor(inputUuid, blade.context, 100))

  val blade: WildcardBlade

  var fileName: String

  protected def getRandomAccessFile(): SimpleRandomAccessFile

  protected def getFileMetadata(): Option[FileMeta]

  // This runs at construction, so blade and fileName must already be set when the trait body
  // executes.
  decodingCharset = blade.decodingCharsetName

  @volatile var seekNumber = 0

  private var lastModified: Long = 0

  private var lastThrottled: Long = 0

  private val suspendMultilineInputDelayTime = CollectorProperties.MultilineInputSuspendDelayTime.get

  prefix(fileName)

  // Restore the saved read position
  initSavedPosition()

  private def reset(reason: String = ""): Unit = {
    syncExecuteIfNotStopped {

      try {
        if (reason != "") {
          info(s"$reason ... Resetting the file.")
        }
        close()

        raf = getRandomAccessFile()
        if (blade.forceTail) {
          // With forceTail, existing content is skipped by starting at the current end of the
          // file.
          readPointer = raf.length()
        }
        debug(s"The length will be skipped is $readPointer; " +
          s"the current readPointer is ${raf.getFilePointer}.")
        raf.seek(readPointer)
        // Counts every successful reopen. It is volatile so other threads see the current count.
        seekNumber += 1
      } catch {
        case fe: FileNotFoundException =>
          close()
          error(s"Failed to reset file since it does not exist: ${fe.getMessage}")
        case e: Exception =>
          close()
          error(e, s"Failed to reset file")
      }
    }
  }

  def name: String = fileName

  def name_=(newName: String) {
    syncExecute {
      fileName = newName

      // A rename while running reopens the file under the new name.
      if (running) {
        reset()
      }
    }
  }

  override def start: Unit = {
    registerRequestForAudit()
    super.start
  }

  override def stop: Unit = {
    try {
      flushAndSendControlMessage()
      super.stop
    } finally {
      // Closing in finally releases the file handle even if the flush or stop throws.
      close()
    }
  }

  /**
    * Adds a grace time before suspending files to allow for reading all multiline requests.
    */
  override def suspend(): Unit = {
    if (blade.multilineProcessingEnabled && CollectorProperties.EnableMultilineInputSuspensionDelay.get) {
      // The first suspend attempt only records the time and keeps reading (the handler keeps the
      // input for one more scan); a later attempt suspends, and the flush waits until the delay has
      // passed, so multiline messages can finish.
      if (initialSuspendAttemptTime == 0) {
        initialSuspendAttemptTime = now
      } else {
        if (now - initialSuspendAttemptTime > suspendMultilineInputDelayTime) {
          flushAndSendControlMessage()
          initialSuspendAttemptTime = 0
        }
        super.suspend()
      }
    } else {
      flushAndSendControlMessage()
      super.suspend()
    }
  }

  def safeRun: Unit = {
    while (running && !suspended) {
      val metadata = getFileMetadata()

      // See if file is still there. If file is gone, slow down the loop.
      if (metadata.isEmpty) {
        sleep(ErrorSleepTime)
        reset("File does not appear to exist any more (or don't have permissions)")
      } else {
        val limit = metadata.get.size

        // Verify we need to actually do some reading. If not, sleep for a bit.
        if (limit > readPointer || (streamReaderStrategy != null && streamReaderStrategy.ready)) {
          if (raf == null) {
            reset("File was previously closed")
          }

          try {
            val oldReadPointer = readPointer
            readFullyAndProcess()

            // Sleep and reset if no new data was read.
            if (oldReadPointer == readPointer && readPointer < limit && !suspended) {
              sleep(ErrorSleepTime)
              reset(s"Limit was $limit, but we were unable to read past $readPointer (file size was ${raf.length()}})")
            }

            // Stop collecting on Windows when forced to by configuration.
            if (WildcardFileInput.forceStop && MediaType.isWindows) {
              WildcardFileInput.loggingThrottler.throttle(info("stopping thread"))
              stop
            }
          } catch {
            case t : Throwable =>
              error(t, s"Error while reading file ${name}, sleeping for $ErrorSleepTime ms before retrying")
              // A rollback is recorded so the audit store does not count the failed batch as sent.
              blade.context.auditStore.foreach({ store =>
                store.recordRollback(inputUuid, Set(SingleConsumer))
              })
              sleep(ErrorSleepTime)
              reset()
          }
        } else {
          // Fully caught up, so the reader is released. A size below the read pointer only gets a
          // longer sleep here.
          if (limit == readPointer) {
            releaseReader
            sleep(200)
          } else {
            sleep(500)
          }
        }
      }
    }
  }

  override def throttle(messageCount: Int): Unit = {
    val currentTime = now
    // The file's metadata is re-read only once the cached modification time is older than the
    // threshold, so recent files skip the metadata call on every batch.
    if (currentTime - lastModified > OldFileConfig.oldFileThresholdMillis) {
      lastModified = getFileMetadata().map(_.lastModified).getOrElse(currentTime)
      if (currentTime - lastModified > OldFileConfig.oldFileThresholdMillis) {
        // throttle older files
        if (lastThrottled > 0) {
          // We do not take into account the time when the file was not throttled.
          // That gives us a simple policy, where we just sleep an appropriate amount
          // to ensure the overall throughput.
          val timeElapsed = currentTime - lastThrottled
          // Worked example: 500 messages at a max of 100 EPS need 5000 ms, so with 2000 ms elapsed
          // since the last throttle we sleep 3000 ms.
          val timeToSleep = ((1000L * messageCount) / OldFileConfig.oldFileMaxEps) - timeElapsed
          // For high enough throughput settings, this will not make us sleep
          if (timeToSleep > 0L) {
            sleep(timeToSleep)
          }
        }
        lastThrottled = System.currentTimeMillis()
      }
    }
  }

  private def close(): Unit = {
    if (raf != null) {
      try {
        releaseReader
        raf.close()
      } catch {
        case t: Throwable =>
          Util.noop //NOPMD
      }
      // raf is cleared even if closing failed, so the run loop reopens the file through reset.
      raf = null
    }
  }

  private def registerRequestForAudit(): Unit = {
    // Try swallows audit store failures so start still proceeds.
    Try {
      blade.context.auditStore.foreach { store =>
        debug(s"blade ${blade.id}, inputId to inputUUID mapping ${inputId} to ${inputUuid} for file ${fileName}")
        store.recordSent(inputUuid, AuditInfo(-1, -1, blade.id, fileName), Set(SingleConsumer))
      }
    }
  }

  private def flushAndSendControlMessage(): Unit = {
    flush()

    if (isRequestAccountingEnabled && running) {
      debug(s"input $inputId for blade ${blade.id} is completed. Sending end control message.")
      if (_controlMessageProcessor != null)
        _controlMessageProcessor.ingestControlMessage()
    }
  }
}

object WildcardFileInput {
  val forceStop = CollectorProperties.ForceStopInputThread.get
  val loggingThrottler = new Throttler(Duration.ofSeconds(30))
}

object OldFileConfig extends Logging {
  val oldFileThresholdMillis = CollectorProperties.OldFileThresholdMillis.get
  val oldFileMaxEps = CollectorProperties.OldFileMaxEps.get
  info(s"configured with old file threshold = $oldFileThresholdMillis and max eps = $oldFileMaxEps")
}
