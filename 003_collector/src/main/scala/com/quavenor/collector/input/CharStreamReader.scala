package com.quavenor.collector.input

import java.io.InputStream

import com.quavenor.util.Util.sleep

class CharStreamReader(inputStream: InputStream, decodingCharset: String, strategyParameters: StrategyParameters)
  extends StreamReader {

  private val bufferedCharReader = new FastTwoCharBufferedReader(inputStream, decodingCharset)
  private val slashN = '\n'.toInt
  private val slashR = '\r'.toInt

  override def read(): ReadResult = {
    // The byte count is taken relative to this point, so leading newlines and the line itself are
    // both counted.
    val initialPosition = bufferedCharReader.bytesReadSofar
    var newlines = readNewlines()
    var line: String = readLine()

    var done = false
    var numTries = 0
    while (!done  // continue until done
      && line.size < strategyParameters.MaxLineSize // ... or we read a line longer than max size
      && numTries < strategyParameters.EofMaxTries) { // ...or we retried more than the max number of times
      val newlinesAfter = readNewlines()
      // Stop once a newline follows, nothing was read, or the EOF check says the file is finished;
      // otherwise the line may still be growing.
      if (newlinesAfter > 0 || line.isEmpty || strategyParameters.EofCheckHelper()) {
        newlines += newlinesAfter
        done = true
      } else {
        // retry until we get a new line or we read a line longer than max size or we retried more than the max number of times
        sleep(strategyParameters.EofSleepTime)

        val anotherTry = readLine()

        debug("Reached EOF without reading a newline. Trying again")
        // Partial reads are joined, so a line split across EOF polls comes back whole.
        line = line + anotherTry
      }
      numTries += 1
    }

    // An empty read is returned as null.
    val result = if (line.nonEmpty) line else null

    new ReadResult(bufferedCharReader.bytesReadSofar - initialPosition, result)
  }

  private def readLine(): String = {
    // reads characters up to (not including) the next newline or the max line size

    // we use an extensible array to hold the line
    var builder = new Array[Char](512)

    var idx = 0
    var done = false
    while (!done) {
      val c = bufferedCharReader.read()
      if (c != -1 && !isNewline(c)) {
        // The buffer doubles when full, for example from 512 to 1024 chars.
        if (idx == builder.length) {
          // extend array
          val newBuilder = new Array[Char](2 * idx)
          Array.copy(builder, 0, newBuilder, 0, idx)
          builder = newBuilder
        }
        builder(idx) = c.asInstanceOf[Char]
        idx += 1
        // A line is cut at MaxLineSize chars even without a newline.
        done = idx >= strategyParameters.MaxLineSize
      } else {
        // reached a new line: put it back in the stream
        if (c != -1) {
          // Push the newline back so readNewlines counts it.
          bufferedCharReader.unread()
        }
        done = true
      }
    }

    new String(builder, 0, idx)
  }

  /**
   * Count consecutive new lines. I.e. will return 0 for "a\n\n" and 2 for "\n\n"
   *
   * @return number of read newline characters (\n and \r)
   */
  private def readNewlines(): Int = {
    var done = false
    var count = 0

    while (!done) {
      val c = bufferedCharReader.read()
      if (c != -1 && isNewline(c)) {
        count += 1
      } else {
        if (c != -1) {
          bufferedCharReader.unread()
        }
        done = true
      }
    }

    count
  }

  /**
   * With separation disabled, \r and \n are ordinary chars and readNewlines always returns 0.
   */
  private def isNewline(i: Int): Boolean = strategyParameters.lineSeparationEnabled && (i == slashN || i == slashR)

  override def ready(): Boolean = bufferedCharReader.ready()

  override def close() {
    try {
      bufferedCharReader.close()
    } catch {
      case _: Exception => // ignore
    }
  }
}
