package com.quavenor.collector.blade.wildcard.remote

import com.quavenor.util.io._
import com.trilead.ssh2._

/**
 * Implements SimpleRandomAccessFile over SFTP through a Trilead SFTP client and handle for the target file, pointing
 * to the beginning of the file at the time of instantiation. The filePointer is advanced by the bytes read, and is
 * settable via {@see SftpRandomAccessFile#seek} for explicit control over the read start position.
 */
class SftpRandomAccessFile(sftp: SFTPv3Client, handle: SFTPv3FileHandle) extends SimpleRandomAccessFile {

  /*
   * XXX: This class is not thread-safe. Sharing one instance between threads lets them concurrently update
   * the internal file pointer, which causes incorrect reads.
   */

  private var filePointer: Long = 0

  def getFilePointer: Long = filePointer

  /**
   * Sets the file-pointer offset, measured from the beginning of this
   * file, at which the next read occurs.  The offset may be
   * set beyond the end of the file.
   *
   * @param      position   the offset position, measured in bytes from the
   *                   beginning of the file, at which to set the file
   *                   pointer.
   */
  def seek(position: Long): Unit = {
    filePointer = position
  }

  def read(buffer: Array[Byte]): Int = {
    // Every read names its offset explicitly, so seek only moves the local pointer.
    val bytesRead = sftp.read(handle, filePointer, buffer, 0, buffer.length)
    // Results of zero or less, such as end of file, leave the pointer unchanged; reading 50 bytes
    // at 100 moves it to 150.
    if (bytesRead > 0) {
      filePointer += bytesRead
    }
    bytesRead
  }

  /**
   * Closes the remote file handle.
   */
  def close(): Unit = {
    // Closes only the handle; the client and its connection stay open.
    sftp.closeFile(handle)
  }

  /**
   * Returns the length of this file, measured in bytes.
   */
  def length: Long = {
    // Stats the open handle on each call, so growth is seen at the cost of a round trip.
    sftp.fstat(handle).size.longValue()
  }
  
  // Reads through a buffer of BufferSize bytes.
  override def bufferedInputStream(closeRaf: Boolean = false) = {
    new BufferedRAFInputStream(this, bufferSize = SftpRandomAccessFile.BufferSize, closeRaf = closeRaf)
  }
}

object SftpRandomAccessFile {
  val BufferSize = 32768
}
