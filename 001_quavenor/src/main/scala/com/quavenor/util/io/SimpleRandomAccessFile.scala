package com.quavenor.util.io

import java.io.InputStream

/** The part of a random-access file that the file inputs read through: a pointer, seek, bulk read, length. */
trait SimpleRandomAccessFile {

  def getFilePointer: Long

  /** Moves the pointer to position bytes from the start; the next read starts there. */
  def seek(position: Long): Unit

  /** Reads up to buffer.length bytes at the pointer and moves it past them; -1 at the end of the file. */
  def read(buffer: Array[Byte]): Int

  def length(): Long

  def close(): Unit

  /** A buffered stream that reads on from the current pointer; closing it closes this file only if closeRaf. */
  def bufferedInputStream(closeRaf: Boolean = false): InputStream =
    new BufferedRAFInputStream(this, closeRaf = closeRaf)
}
