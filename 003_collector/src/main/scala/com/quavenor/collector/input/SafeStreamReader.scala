package com.quavenor.collector.input

import java.io.{ByteArrayOutputStream, InputStream}

import org.apache.commons.io.IOUtils

object SafeStreamReader {
  /**
   * 1024 * 1024 = 1048576 bytes, and LargeMaxLineSize is five times that.
   */
  val MaxLineSize: Int = 1024 * 1024
  val LargeMaxLineSize: Int = MaxLineSize * 5

  /**
   * stream is invoked again to close it, so it must return the same instance each time.
   */
  def safeReadStream(stream: () => InputStream, inputId: String, logError: (Exception, String) => Unit, throwExceptionsOnRun: Boolean): ByteArrayOutputStream = {
    val buf = new java.io.ByteArrayOutputStream()
    try {
      try {
        IOUtils.copy(stream(), buf)
        buf
      } catch {
        // Unless throwExceptionsOnRun is set, the bytes copied before the failure are returned.
        case e: Exception =>
          logError(e, s"error reading from input stream $inputId ")
          if (throwExceptionsOnRun) {
            throw e
          }
          buf
      }
    } finally {
      try {
        stream().close
      } catch {
        // Close errors are only logged, so they never replace the read result.
        case e: Exception =>
          logError(e, s"error closing stream from input $inputId ")
      }
    }
  }
}
