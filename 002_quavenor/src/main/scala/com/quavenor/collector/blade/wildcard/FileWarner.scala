/*
 * Logs a read failure for its one path only when the status moves from OK to ERROR, so repeated
 * markInvalid calls stay silent until markValid resets it.
 */
package com.quavenor.collector.blade.wildcard

import com.quavenor.util.log.Logging

/**
 * Reports a read error for a file once, until the file is marked valid again.
 */
class FileWarner(logFunction: (String) => Unit, filePath: String) extends Logging {
  private val FILE_READ_ERROR = "%s does not exist or cannot be read"
  private val CHILD_READ_ERROR = "%s no longer exists"
  private var status = FileStatus.OK

  def markInvalid(): Unit = {
    if (status == FileStatus.OK) {
      logFunction(FILE_READ_ERROR.format(filePath))
    }
    status = FileStatus.ERROR
  }

  def markValid(): Unit = {
    status = FileStatus.OK
  }

  /**
   * Unlike the no-argument form, this logs every given path on each call and leaves the status
   * unchanged.
   */
  def markInvalid(filePaths: Iterable[String]): Unit = {
    filePaths.foreach {
      filePath => logFunction(CHILD_READ_ERROR.format(filePath))
    }
  }

  private object FileStatus extends Enumeration {
    type FileStatus = Value
    val OK, ERROR = Value
  }
}
