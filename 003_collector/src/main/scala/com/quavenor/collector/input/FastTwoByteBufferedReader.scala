package com.quavenor.collector.input

import java.io.{IOException, InputStream}

class FastTwoByteBufferedReader(inputStream: InputStream) {
  private var buffered = false
  /**
   * Only the latest byte is kept, so one byte of pushback; unread before any read yields 0.
   */
  private var last = 0

  /**
   * Pushes back the last read byte, so the next read returns it again.
   */
  def unread() = {
    if (!buffered) {
      buffered = true
    } else {
      // A second unread without a read in between fails.
      throw new IOException("can't unread twice in a row")
    }
  }

  /**
   * Reads and returns the next byte from the input stream, or returns -1
   * if the end of the file is reached.
   */
  def read(): Int = {
    if (buffered) {
      buffered = false
    } else {
      last = inputStream.read()
    }
    last
  }

  /**
   * A pushed-back byte counts as ready even when the stream has none available.
   */
  def ready(): Boolean = buffered || inputStream.available() > 0

  def close() {
    inputStream.close()
  }
}
