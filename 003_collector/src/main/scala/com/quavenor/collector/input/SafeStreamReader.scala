package com.quavenor.collector.input

import java.io.{ByteArrayOutputStream, InputStream}

import com.quavenor.collector.canonical.Source
import com.quavenor.util.log.Logging
import org.apache.commons.io.IOUtils

/**
 * Reads lines from inputStream and hands each to processReadResult, moving readPointer on by the
 * bytes consumed (line ends included). The reader (bytes or chars, chosen by the decoding settings)
 * is kept between calls until releaseReader, so a stream can be read on as it grows.
 */
trait SafeStreamReader extends Logging {
  var readPointer: Long
  var inputStream: InputStream = null
  var decodingCharset: String = Source.DefaultCharsetName
  var unicodeDecodingStrategyEnabled: Boolean = false
  var streamReaderStrategy: StreamReaderStrategy = null

  def shouldUseLargeLine: Boolean
  def inputRunning: Boolean
  def processReadResult(line: String): Unit
  protected def ensureInputStream(): Unit
  def inputSyncExecuteIfNotStopped(op: => Unit): Unit
  /** True when a line without a newline at the end of the data is complete (no more will come). */
  def EofCheckHelper: () => Boolean
  def logError(e: Exception, message: String): Unit

  def strategyParameters = StrategyParameters(
    if (shouldUseLargeLine) SafeStreamReader.LargeMaxLineSize else SafeStreamReader.MaxLineSize,
    lineSeparationEnabled = true, EofMaxTries = 3, EofSleepTime = 100, EofCheckHelper, returnEmptyLineEnabled = false)

  /** Reads until the end of the data (returns false) or until the input stops running (true). */
  def readAndProcess(): Boolean = {
    if (streamReaderStrategy == null) {
      ensureInputStream()
      streamReaderStrategy = new StreamReaderStrategy(
        StrategyContext(inputStream, unicodeDecodingStrategyEnabled, decodingCharset, strategyParameters))
      streamReaderStrategy.ensureReader
    }
    var eof = false
    while (!eof && inputRunning) inputSyncExecuteIfNotStopped {
      val result = streamReaderStrategy.read
      readPointer += result.bytesRead
      if (result.line != null) processReadResult(result.line)
      else if (result.bytesRead == 0) eof = true
    }
    !eof
  }

  /**
   * Reads stream from readPointer (bytes before it are skipped); returns whether there is more to
   * read. A failure is logged and counts as more to read, or is thrown on if throwExceptionsOnRun.
   */
  def safeReadStreamAndProcess(stream: => InputStream, throwExceptionsOnRun: Boolean): Boolean = {
    try {
      releaseReader()
      inputStream = stream
      ensureInputStream()
      IOUtils.skip(inputStream, readPointer)
      readAndProcess()
    } catch {
      case e: Exception =>
        logError(e, "error reading from input stream")
        if (throwExceptionsOnRun) throw e
        true
    }
  }

  /** Closes the reader and the stream under it; the next read starts a new reader. */
  def releaseReader(): Unit = {
    if (streamReaderStrategy != null) {
      streamReaderStrategy.releaseReader
      streamReaderStrategy = null
    }
  }
}

object SafeStreamReader {
  /**
   * 1024 * 1024 = 1048576 bytes, and LargeMaxLineSize is five times that.
   */
  val MaxLineSize: Int = 1024 * 1024
  val LargeMaxLineSize: Int = MaxLineSize * 5

  /**
   * stream is invoked again to close it, so it must return the same instance each time.
   */
  def safeReadStream(stream: () => InputStream, inputId: String, logError: (Exception, String) => Unit, throwExceptionsOnRun: Boolean): ByteArrayOutputStream = {
    val buf = new java.io.ByteArrayOutputStream()
    try {
      try {
        IOUtils.copy(stream(), buf)
        buf
      } catch {
        // Unless throwExceptionsOnRun is set, the bytes copied before the failure are returned.
        case e: Exception =>
          logError(e, s"error reading from input stream $inputId ")
          if (throwExceptionsOnRun) {
            throw e
          }
          buf
      }
    } finally {
      try {
        stream().close
      } catch {
        // Close errors are only logged, so they never replace the read result.
        case e: Exception =>
          logError(e, s"error closing stream from input $inputId ")
      }
    }
  }
}
