package com.quavenor.collector.input

import java.io.{BufferedInputStream, InputStream}

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.io.IOUtils
import org.apache.commons.io.input.CloseShieldInputStream

/**
 * Reads the lines of every file in the tar archive that stream opens, in archive order, once; a
 * stream that is no tar archive (a compressed single file) is read as one file.
 * readPointer counts the file bytes already read (over all files), so a restart skips them.
 * The input is completed when the end of the archive is reached.
 */
abstract class TarStreamInput(stream: () => InputStream) extends AbstractFileInput {

  @volatile private var archive: InputStream = null

  override def dynamicContent: Boolean = false

  prefix(name)

  def safeRun(): Unit = if (running && !suspended && !completed) {
    try {
      val in = new BufferedInputStream(stream())
      archive = in
      in.mark(512)
      val header = new Array[Byte](512)
      val isTar = TarArchiveInputStream.matches(header, IOUtils.read(in, header))
      in.reset()
      var more = false
      if (!isTar) {
        IOUtils.skipFully(in, readPointer)
        inputStream = in
        more = readAndProcess()
      } else {
        val tar = new TarArchiveInputStream(in)
        archive = tar
        var toSkip = readPointer
        var entry = tar.getNextEntry
        while (entry != null && !more) {
          if (entry.isFile) {
            if (toSkip >= entry.getSize) {
              toSkip -= entry.getSize
            } else {
              IOUtils.skipFully(tar, toSkip)
              toSkip = 0
              // the reader reads this file up to its end; releasing it must not close the archive
              inputStream = CloseShieldInputStream.wrap(tar)
              more = readAndProcess()
              super.releaseReader()
            }
          }
          if (!more) entry = tar.getNextEntry
        }
      }
      if (!more) {
        flush()
        completed = true
        info(s"Done reading $name up to byte $readPointer")
      }
    } catch {
      case e: Exception => logError(e, "error reading tar stream")
    } finally {
      releaseReader()
    }
  }

  /** Closes the reader and the archive. */
  override def releaseReader(): Unit = {
    super.releaseReader()
    val open = archive
    archive = null
    if (open != null) IOUtils.closeQuietly(open)
  }
}
