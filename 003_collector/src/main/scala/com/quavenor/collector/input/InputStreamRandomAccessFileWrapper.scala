/*
 * Presents a forward-only input stream as a seekable random-access file by counting the bytes
 * consumed so far. Seeking backward closes the stream, and the next read or seek opens a fresh one
 * from byte 0 through getInputStream, then skips forward.
 */
package com.quavenor.collector.input

import java.io.InputStream

import com.quavenor.util.io.{SimpleRandomAccessFile, SumoIOUtils}
import com.quavenor.util.log.Logging

abstract class InputStreamRandomAccessFileWrapper extends SimpleRandomAccessFile with Logging {
  private var readPointer = 0L
  private var inputStream: Option[InputStream] = None

  override def getFilePointer = readPointer

  // TODO: use synchronized to make sure there is no race on input stream.
  override def seek(position: Long): Unit = {
    info(s"seeking from position $readPointer to position $position")
    // A stream cannot rewind, so a backward seek drops it and reopens it at offset 0. For example,
    // with the pointer at 500, seek(100) reopens the stream and skips 100 bytes.
    if (position < readPointer) {
      closeInputStream()
    }
    ensureInputStream()
    val bytesToSkip = position - readPointer
    val bytesSkipped = inputStream.get.skip(bytesToSkip)
    readPointer = position

    if (bytesToSkip != bytesSkipped) {
      // the stream ended before the requested position was reached
      close()
      throw new IllegalStateException("Attempt to seek beyond the end of the file")
    }
  }

  override def read(buffer: Array[Byte]): Int = {
    ensureInputStream()
    val bytesRead = inputStream.get.read(buffer)
    // A return of -1 at end of stream, or 0, leaves the pointer unchanged.
    if (bytesRead > 0) {
      readPointer = readPointer + bytesRead
    }
    bytesRead
  }

  override def close(): Unit = {
    closeInputStream()
  }

  private def ensureInputStream(): Unit = {
    if (inputStream.isEmpty) {
      inputStream = Some(getInputStream)
      // A newly opened stream starts at byte 0, so the pointer is reset to match it.
      readPointer = 0
    }
  }

  private def closeInputStream(): Unit = {
    inputStream.foreach(SumoIOUtils.closeQuietly(_))
    inputStream = None
  }

  def getInputStream: InputStream

  def length: Long
}
