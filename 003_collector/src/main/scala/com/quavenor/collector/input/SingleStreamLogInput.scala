/*
 * Reads a single by-name stream through the shared reader, sets completed once nothing more
 * remains to read, then warns or reports completion with the byte offsets and elapsed time.
 */
package com.quavenor.collector.input

import java.io.InputStream

import com.quavenor.util.time.MeasureTime

abstract class SingleStreamLogInput(singleInputStream: => InputStream,
                                    throwExceptionsOnRun: Boolean = false,
                                    logIfEnabled: Boolean = true)
  extends AbstractStreamLogInput
    with CompletableLogInput[String] {
  /**
   * By-name parameter, so each call re-evaluates the argument expression.
   */
  def singleStream = singleInputStream

  override protected def ensureInputStream(): Unit = Option(inputStream) match {
    case None =>
      throw new IllegalStateException("Input stream cannot be null")
    case _ =>
  }

  /**
   * Does nothing unless running, not suspended, and no inputStream is already set.
   */
  def safeRun = if (running && !suspended && inputStream == null) {
    val startPointer = readPointer

    val timeTaken = MeasureTime {
      val moreToRead = safeReadStreamAndProcess(singleStream, throwExceptionsOnRun)
      completed = !moreToRead
      // do not close stream automatically in this child class
    }

    // For example, start 100 and end 350 log a diff of 250 bytes.
    if (!completed) {
      warn(s"Incomplete input $inputId reading with start $startPointer end $readPointer " +
        s"diff ${readPointer - startPointer} bytes in time $timeTaken ms")
    } else {
      onComplete(startPointer, readPointer, timeTaken, logIfEnabled)
    }
  }
}
