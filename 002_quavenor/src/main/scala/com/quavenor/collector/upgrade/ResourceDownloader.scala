/*
 * Turns a raw stream from downloadResource into a file plus its MD5 hex digest, into a string, or
 * into an extracted tar.gz directory, optionally wrapping the fetch in retries with backoff. Each
 * public method goes through download and then through copyStream or unTarGZFromInputStream, and
 * those close the streams they consume.
 */
package com.quavenor.collector.upgrade

import java.io._
import java.security.{DigestInputStream, MessageDigest}
import java.util.zip.GZIPInputStream

import com.quavenor.util.retry.Retry
import org.apache.commons.codec.binary.Hex
import org.apache.commons.io.FileUtils
import org.apache.tools.tar.TarInputStream

trait ResourceDownloader {
  val maxAttempts = 3
  val waitTimeMs = 2000
  val backoffFactor = 2

  def downloadToFile(path: String, file: File, retryOnFailure: Boolean = true): String = {
    val md = MessageDigest.getInstance("MD5")
    // The digest is updated as bytes are read, so md.digest() is complete only after copyStream
    // has drained the stream.
    val in = new DigestInputStream(download(path, retryOnFailure = retryOnFailure), md)
    // If the file can't be opened, the input is closed here because copyStream, which would
    // otherwise close it, never runs.
    val out = try new FileOutputStream(file) catch {
      case e: Throwable =>
        in.close()
        throw e
    }
    copyStream(in, out)
    val digest = md.digest()
    new String(Hex.encodeHex(digest))
  }

  def downloadToString(path: String, retryOnFailure: Boolean = true): String = {
    val in = download(path, retryOnFailure = retryOnFailure)
    val out = new ByteArrayOutputStream(4096)
    copyStream(in, out)
    // Bytes are decoded with the platform default charset.
    out.toString()
  }

  def downloadAndExtractTarGzToDir(path: String, dir: File, retryOnFailure: Boolean = true) {
    val in = download(path, retryOnFailure = retryOnFailure)
    try {
      unTarGZFromInputStream(in, dir)
    } finally {
      in.close()
    }
  }

  /**
   * Downloads the resource from the given path.
   * This method does not implement retry logic itself; retries are handled
   * by downloadResourceWithRetry.
   */
  protected def downloadResource(path: String): InputStream

  protected def download(path: String, retryOnFailure: Boolean) = {
    if (retryOnFailure) {
      downloadResourceWithRetry(path)
    } else {
      downloadResource(path)
    }
  }

  protected def downloadResourceWithRetry(path: String) = {
    // The call makes up to three attempts, and the wait function doubles the delay, so 2000 ms
    // becomes 4000 ms.
    Retry.ifExceptionThrown[InputStream](maxAttempts, waitTimeMs, _ * backoffFactor, escalateOnFailure = true) {
      attemptNumber =>
        downloadResource(path)
    }
  }

  /**
   * Both streams are closed even on failure, so every caller hands over ownership of them.
   */
  protected def copyStream(in: InputStream, out: OutputStream, trunkSize: Int = 4096) {
    val bytes = new Array[Byte](trunkSize)
    try {
      Iterator
          .continually(in.read(bytes))
          .takeWhile(-1 !=)
          .foreach(read => out.write(bytes, 0, read))
    } finally {
      in.close()
      out.close()
    }
  }

  protected def unTarGZFromInputStream(in: InputStream, outputDir: File) {
    FileUtils.forceMkdir(outputDir)

    val tin = new TarInputStream(new BufferedInputStream(new GZIPInputStream(in)))

    def writeBytes(file: File) = {
      val out = new BufferedOutputStream(new FileOutputStream(file))
      try {
        tin.copyEntryContents(out)
      } finally {
        out.close()
      }
    }

    try {
    Iterator
        .continually(tin.getNextEntry)
        .takeWhile(null !=)
        .foreach {
          tarEntry =>
            // Canonical paths resolve "..", so with outputDir /out an entry named ../x becomes /x
            // and is rejected, and the separator suffix stops /outside from passing as being under
            // /out.
            val dest = new File(outputDir, tarEntry.getName)

            // Reject entries that would be written outside the output directory
            val destPath = dest.getCanonicalPath
            val dirPath = outputDir.getCanonicalPath
            if (destPath != dirPath && !destPath.startsWith(dirPath + File.separator))
              throw new IOException("Tar entry is outside of the target directory: " + tarEntry.getName)

            // Parent directories are created here because a file entry may come before its
            // directory entry, or without one.
            FileUtils.forceMkdir(dest.getParentFile)

            if (tarEntry.isDirectory)
              FileUtils.forceMkdir(dest)
            else
              writeBytes(dest)

        }
    } finally {
      tin.close()
    }
  }

}
