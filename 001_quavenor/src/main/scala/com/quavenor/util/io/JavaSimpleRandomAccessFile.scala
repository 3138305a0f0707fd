/*
 * Each method hands its call straight to a java.io.RandomAccessFile opened read-only at
 * construction, so a file that cannot be opened throws when this object is built.
 */
package com.quavenor.util.io

import java.io.{File, RandomAccessFile}

/** A SimpleRandomAccessFile over a local file, opened read-only. */
class JavaSimpleRandomAccessFile(file: File) extends SimpleRandomAccessFile {
  private val raf = new RandomAccessFile(file, "r")

  def getFilePointer: Long = raf.getFilePointer

  def seek(position: Long): Unit = raf.seek(position)

  def read(buffer: Array[Byte]): Int = raf.read(buffer)

  def length(): Long = raf.length()

  def close(): Unit = raf.close()
}
