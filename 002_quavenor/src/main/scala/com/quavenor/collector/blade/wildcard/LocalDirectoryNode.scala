/*
 * Supplies the local-disk operations a DirectoryNode relies on: directory and file metadata
 * lookups, directory listing, input streams and creation of child nodes. Each lookup also reports
 * health through invalid-path and access-denied trackers, but only when the optional scanner holds
 * a blade. On Windows, streams come from NonBlockingWindowsInputStream.
 */
package com.quavenor.collector.blade.wildcard

import java.io.{File, FileInputStream, IOException, InputStream}

import com.quavenor.collector.health.tracker.model.{CollectionInvalidFilePathTracker, CollectionPathAccessDeniedTracker, InstalledCollectorTrackerIdentity}
import com.quavenor.collector.blade.wildcard.DirectoryBladeScanner._
import com.quavenor.collector.input.NonBlockingWindowsInputStream
import com.quavenor.util.log.Logging
import org.apache.commons.io.FileUtils

/**
 * A directory node backed by the local file system
 */
class LocalDirectoryNode(dirOption: Option[String], pathExp: String, fileFilter: FileMeta => Boolean = p => {false}, scannerOpt: Option[LocalDirectoryBladeScanner] = None)
    extends DirectoryNode(dirOption, pathExp, fileFilter) with Logging {

  private def invalidFilePathTracker(path: String) = new CollectionInvalidFilePathTracker(path)
  private def pathAccessDeniedTracker(path: String) = new CollectionPathAccessDeniedTracker(path)

  /**
   * special handling for case of absolute paths in Windows
   */
  override protected def childPath(path: String): String = if (parentPath.isEmpty && path.nonEmpty && isWindows) {
    // Applies only when there is no parent path, so a first segment such as "C:" gets the
    // separator appended; every other case uses the inherited joining.
    path + separator
  } else {
    super.childPath(path)
  }

  protected def getDirMetadata(path: String): Option[DirMeta] = {
    // Canonicalising resolves symlinks and relative segments, so DirMeta holds the real directory
    // path.
    val dir = new File(path).getCanonicalFile

    if (dir.isDirectory) {
      val dirMetaOpt = Some(DirMeta(dir.getCanonicalPath, dir.lastModified()))
      //update healthStatus on health endpoint
      updateHealthStatus(invalidFilePathTracker(path), isHealthy = true)
      dirMetaOpt
    } else {
      updateHealthStatus(invalidFilePathTracker(path), isHealthy = false)
      None
    }
  }

  protected def getFileMetadata(path: String): Option[FileMeta] = {
    val file = new File(path)

    if (file.isFile) {
      if (file.canRead) {
        // The last flag is true when the path ends with any entry of StaticFileExtensions.
        val fileMetaOpt = Some(FileMeta(file.getCanonicalPath, file.lastModified(), file.length(), StaticFileExtensions.exists(path.endsWith)))
        //update healthStatus on health endpoint before returning the value
        updateHealthStatus(invalidFilePathTracker(path), isHealthy = true)
        updateHealthStatus(pathAccessDeniedTracker(path), isHealthy = true)
        fileMetaOpt
      } else {
        // The file exists but cannot be read, so the path counts as valid while access is marked
        // denied.
        updateHealthStatus(invalidFilePathTracker(path), isHealthy = true)
        updateHealthStatus(pathAccessDeniedTracker(path), isHealthy = false)
        None
      }
    } else {
      updateHealthStatus(invalidFilePathTracker(path), isHealthy = false)
      None
    }
  }

  protected def listDirectory(path: String): Seq[DirEntry] = {
    val dir = new File(path)

    // An unreadable directory yields an empty listing with only a debug message, whereas a null
    // listFiles result below throws.
    if (!dir.canRead) {
      updateHealthStatus(pathAccessDeniedTracker(path), isHealthy = false)
      debug(s"Cannot read directory at path ${dir.getAbsolutePath}. Check file permissions!")
      return Nil
    }

    Option(dir.listFiles()) match {
      case Some(fileSet) =>
        val dirEntrySeq = fileSet.map(file => {
          // A symlink is classified by its target, so a link to a directory is treated as a
          // directory.
          if (FileUtils.isSymlink(file)) {
            val linkedFile = file.getCanonicalFile
            DirEntry(file.getName, linkedFile.isDirectory)
          } else {
            DirEntry(file.getName, file.isDirectory)
          }
        })
        updateHealthStatus(pathAccessDeniedTracker(path), isHealthy = true)
        dirEntrySeq.toSeq
      // listFiles returns null on an I/O error or when the path is not a directory.
      case None =>
        updateHealthStatus(pathAccessDeniedTracker(path), isHealthy = false)
        throw new IOException("Failed to access directory " + dir.getAbsolutePath + ".  Ensure readable by collector account.")
    }
  }

  protected def newDirectoryNode(parentPath: String, pathExp: String): DirectoryNode = {
    // No scanner is passed, so child nodes never report health status.
    new LocalDirectoryNode(Some(parentPath), pathExp, fileFilter, None)
  }

  protected def getInputStream(path: String): InputStream = {
    if (isWindows) {
      NonBlockingWindowsInputStream.getInputStream(new File(path))
    } else {
      new FileInputStream(path)
    }
  }

  protected def isWindows: Boolean = {
    NonBlockingWindowsInputStream.isWindows
  }

  /** Health status is only reported when a scanner with a blade is present
   */
  private def updateHealthStatus(identifier: InstalledCollectorTrackerIdentity, isHealthy: Boolean): Unit = {
    scannerOpt.foreach{
      scanner =>
        scanner.bladeOpt.foreach {
          blade => blade.updateHealthStatusForIdentifier(identifier, isHealthy)
        }
    }
  }
}
