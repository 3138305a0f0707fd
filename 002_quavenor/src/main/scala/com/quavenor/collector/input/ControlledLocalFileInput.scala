/*
 * Chooses how a local file watched by a wildcard blade is opened for reading, and reports the
 * file's name, modification time and length. getRandomAccessFile picks between a stream-backed
 * reader and a plain random-access file, based on the ControlledLocalFileInputType property and
 * whether the host is Windows. getFileMetadata returns None once the file no longer exists. Both
 * methods read the volatile fileName on every call, so they act on its latest value.
 */
package com.quavenor.collector.input

import java.io._
import java.nio.file.Files

import com.quavenor.collector.CollectorProperties._
import com.quavenor.collector.blade.wildcard.{FileMeta, WildcardBlade}
import com.quavenor.util.collector.MediaType
import com.quavenor.util.io.{JavaSimpleRandomAccessFile, SimpleRandomAccessFile}

class ControlledLocalFileInput(
                                val blade: WildcardBlade,
                                var fingerPrint: String,
                                @volatile var fileName: String,
                                @volatile var readPointer: Long,
                                var fpBytesUsed: Int
                              ) extends WildcardFileInput {

  override val ErrorSleepTime = 5000

  unicodeDecodingStrategyEnabled = true

  //todo: is there a way to tap into the os api for getting rollable file content?
  // windows rollable files
  private val SimpleRandomAccessFileValue = "simple"
  private val NonBlockingWindowsInputStreamValue = "nonblocking"

  /**
   * Option turns a null property into None, so when no type is set the platform alone decides.
   */
  private val inputType: Option[String] = Option(ControlledLocalFileInputType.get)

  override protected def getRandomAccessFile(): SimpleRandomAccessFile = {
    val forceWindowsRollable = inputType.contains(NonBlockingWindowsInputStreamValue)
    val forceSimple = inputType.contains(SimpleRandomAccessFileValue)

    // For example, on Windows with "simple" set, forceSimple skips the stream reader. Setting
    // "nonblocking" selects it on any platform.
    if ((NonBlockingWindowsInputStream.isWindows && !forceSimple) || forceWindowsRollable) {
      info("Using Windows rollable InputStream")
      new NonBlockingWindowsInputStream(new File(fileName))
    } else {
      debug("Using a JavaSimpleRandomAccessFile-based input")
      new JavaSimpleRandomAccessFile(new File(fileName))
    }
  }

  override protected def getFileMetadata(): Option[FileMeta] = {
    val file = new File(fileName)
    file.exists() match {
      case true => Some(FileMeta(file.getName, file.lastModified(), file.length()))
      case false => None
    }
  }
}

class NonBlockingWindowsInputStream(file: File) extends InputStreamRandomAccessFileWrapper {
  override def getInputStream: InputStream = NonBlockingWindowsInputStream.getInputStream(file)

  /**
   * The size is read from disk on each call, so it follows a growing file.
   */
  override def length: Long = file.length
}

object NonBlockingWindowsInputStream {

  def isWindows: Boolean = {
    MediaType.isWindows
  }

  def getInputStream(file: File): InputStream = {
    Files.newInputStream(file.toPath)
  }
}
