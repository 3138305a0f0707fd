package com.quavenor.util.io

import java.io.InputStream

/**
 * An InputStream that reads a SimpleRandomAccessFile from its current pointer through a buffer of
 * bufferSize bytes. close closes the file only when closeRaf is set.
 */
class BufferedRAFInputStream(raf: SimpleRandomAccessFile, bufferSize: Int = 8192, closeRaf: Boolean = false)
  extends InputStream {

  private val buffer = new Array[Byte](bufferSize)
  private var pos = 0
  private var count = 0

  /** Refills the buffer; false at the end of the file. */
  private def fill(): Boolean = {
    pos = 0
    count = math.max(raf.read(buffer), 0)
    count > 0
  }

  override def read(): Int =
    if (pos < count || fill()) { pos += 1; buffer(pos - 1) & 0xff } else -1

  override def read(b: Array[Byte], off: Int, len: Int): Int = {
    if (len == 0) return 0
    if (pos >= count && !fill()) return -1
    val n = math.min(len, count - pos)
    System.arraycopy(buffer, pos, b, off, n)
    pos += n
    n
  }

  override def available(): Int = count - pos

  override def close(): Unit = if (closeRaf) raf.close()
}
