package com.quavenor.collector.input

import com.quavenor.util.io.SimpleRandomAccessFile

/**
 * A log file input that reads its file through raf from readPointer on. readFullyAndProcess reads
 * what the file holds now; the reader is kept (buffered ahead) until releaseReader, after which
 * reading resumes from readPointer. throttle is called per batch of lines read.
 */
trait AbstractFileInput extends LogFileInput with SafeStreamReader with BladeThrottledLogging[String] {

  val ErrorSleepTime = 1000

  @volatile var raf: SimpleRandomAccessFile = null

  protected var logPrefix = ""

  private var linesSinceThrottle = 0

  /** Names the file in this input's error logs. */
  def prefix(p: String): Unit = logPrefix = p

  /** Called with the number of lines just read; may sleep to slow the reading down. */
  def throttle(messageCount: Int): Unit = {}

  def shouldUseLargeLine: Boolean = false

  def inputRunning: Boolean = running && !suspended

  def inputSyncExecuteIfNotStopped(op: => Unit): Unit = syncExecuteIfNotStopped(op)

  def EofCheckHelper: () => Boolean = () => !dynamicContent || !inputRunning

  override def logError(e: Exception, message: String): Unit = super.logError(e, s"$logPrefix: $message")

  override def getPositionToSave: String = readPointer.toString

  override def savedPosition: String = Option(_savedPosition).getOrElse("0")

  override def restoreLastStoredPosition(pos: String): Unit = {
    readPointer = pos.toLong
    _savedPosition = pos
  }

  protected def ensureInputStream(): Unit = {
    if (inputStream == null) throw new IllegalStateException("Input stream cannot be null")
  }

  def processReadResult(line: String): Unit = {
    pipeline << line
    linesSinceThrottle += 1
    if (linesSinceThrottle >= AbstractFileInput.ThrottleBatch) {
      throttle(linesSinceThrottle)
      linesSinceThrottle = 0
    }
  }

  /** Reads and processes the lines the file holds from readPointer on. */
  def readFullyAndProcess(): Unit = {
    if (streamReaderStrategy == null) {
      raf.seek(readPointer)
      inputStream = raf.bufferedInputStream()
    }
    readAndProcess()
    if (linesSinceThrottle > 0) {
      throttle(linesSinceThrottle)
      linesSinceThrottle = 0
    }
  }

  override def releaseReader(): Unit = {
    super.releaseReader()
    inputStream = null
  }
}

object AbstractFileInput {
  val ThrottleBatch = 100
}
