package com.quavenor.collector.input

import java.io.{ByteArrayOutputStream, InputStream}
import java.nio.charset.Charset

import com.quavenor.util.Util.sleep

/**
 * Reads lines as bytes, splits them at \n and \r and decodes each with decodingCharset. Runs of
 * line ends are skipped (no empty lines). At the end of the data a line without a line end is
 * waited for (EofMaxTries times EofSleepTime ms) unless EofCheckHelper says no more will come,
 * then returned as it is; lines are cut at MaxLineSize bytes.
 */
class ByteStreamReader(inputStream: InputStream, decodingCharset: String, strategyParameters: StrategyParameters)
  extends StreamReader {

  protected val reader = new FastTwoByteBufferedReader(inputStream)
  protected val charset: Charset = Charset.forName(decodingCharset)
  protected val line = new ByteArrayOutputStream(512)

  override def read(): ReadResult = {
    var bytes = readNewlines() + readLine()
    var done = false
    var tries = 0
    while (!done && line.size < strategyParameters.MaxLineSize && tries < strategyParameters.EofMaxTries) {
      val newlinesAfter = readNewlines()
      if (newlinesAfter > 0 || line.size == 0 || strategyParameters.EofCheckHelper()) {
        bytes += newlinesAfter
        done = true
      } else {
        sleep(strategyParameters.EofSleepTime)
        bytes += readLine()
      }
      tries += 1
    }
    ReadResult(bytes, takeLine(line.size > 0))
  }

  /** The bytes gathered so far as a string (or null unless nonNull), emptying the buffer. */
  protected def takeLine(nonNull: Boolean): String = {
    val result = if (nonNull) new String(line.toByteArray, charset) else null
    line.reset()
    result
  }

  /** Appends bytes up to (not including) the next line end or the max line size; returns their count. */
  protected def readLine(): Int = {
    var count = 0
    var done = line.size >= strategyParameters.MaxLineSize
    while (!done) {
      val b = reader.read()
      if (b != -1 && !isNewline(b)) {
        line.write(b)
        count += 1
        done = line.size >= strategyParameters.MaxLineSize
      } else {
        if (b != -1) reader.unread()
        done = true
      }
    }
    count
  }

  private def readNewlines(): Int = {
    var count = 0
    var b = reader.read()
    while (b != -1 && isNewline(b)) {
      count += 1
      b = reader.read()
    }
    if (b != -1) reader.unread()
    count
  }

  protected def isNewline(b: Int): Boolean = strategyParameters.lineSeparationEnabled && (b == '\n' || b == '\r')

  override def ready(): Boolean = reader.ready()

  override def close(): Unit = {
    try {
      reader.close()
    } catch {
      case _: Exception => // ignore
    }
  }
}

/**
 * Like ByteStreamReader, but every line end (\n, \r\n or \r) ends one line, so empty lines are
 * returned as "".
 */
class ByteStreamReaderWithCR(inputStream: InputStream, decodingCharset: String, strategyParameters: StrategyParameters)
  extends ByteStreamReader(inputStream, decodingCharset, strategyParameters) {

  override def read(): ReadResult = {
    var bytes = readLine()
    var ended = false
    var tries = 0
    while (!ended && tries < strategyParameters.EofMaxTries) {
      val lineEnd = readLineEnd()
      if (lineEnd > 0) {
        bytes += lineEnd
        ended = true
      } else if (bytes == 0 || line.size >= strategyParameters.MaxLineSize || strategyParameters.EofCheckHelper()) {
        tries = strategyParameters.EofMaxTries
      } else {
        sleep(strategyParameters.EofSleepTime)
        bytes += readLine()
        tries += 1
      }
    }
    ReadResult(bytes, takeLine(ended || line.size > 0))
  }

  private def readLineEnd(): Int = {
    val b = reader.read()
    if (b == '\r' && isNewline(b)) {
      val next = reader.read()
      if (next == '\n') 2 else {
        if (next != -1) reader.unread()
        1
      }
    } else if (b != -1 && isNewline(b)) {
      1
    } else {
      if (b != -1) reader.unread()
      0
    }
  }
}
