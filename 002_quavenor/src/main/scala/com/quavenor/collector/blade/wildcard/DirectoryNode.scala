/*
 * Resolves a path expression that may contain wildcards into a tree of nodes, each responsible for
 * one directory and one remaining pattern, and collects the matching files with their metadata and
 * fingerprints. Calling scan on a node either checks one literal file or splits the expression at
 * its first star, creating child nodes for matching subdirectories through newDirectoryNode and
 * merging their results with its own. The files and subDirs maps persist between scans, so a file
 * is re-fingerprinted only when it is new or its size or modification time changed. A directory
 * whose modification time stayed the same over two full scans, within the cache TTL, is rechecked
 * only for the files it already knows. All filesystem access goes through the abstract methods,
 * which a subclass supplies.
 */
package com.quavenor.collector.blade.wildcard

import java.io.{File, InputStream}
import java.nio.file.FileSystemException
import java.util.regex.Pattern

import com.quavenor.collector.CollectorProperties
import com.quavenor.collector.blade.wildcard.DirectoryBladeScanner.{DirectoryRecursiveExp, FingerprintSize, shouldDenyList}
import com.quavenor.util.io.SumoIOUtils
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

abstract class DirectoryNode(parentPathOpt: Option[String], pathExp: String, filterFiles: (FileMeta) => Boolean)
  extends Logging with TimeSource {
  /**
   * A value of -1 means pathExp has no wildcard, and the node then treats it as a single file.
   */
  private val firstStar = pathExp.indexOf('*')

  private val files = mutable.Map[String, FileInfo]()
  private[wildcard] val subDirs = mutable.Map[String, DirectoryNode]()

  /**
   * These three flags drive canUseCache; fileMetadataLost is reset at the start of each directory
   * scan and set by scanFile when a known path vanishes.
   */
  private var lastScanModTime = 0L
  private var scannedSameModTimeTwice = false
  private var fileMetadataLost = false
  private var cacheExpirationTime = now
  val CacheTtl = CollectorProperties.DirectoryNodeCacheTtl.get

  /**
   * Counts fingerprint recomputations in this node only; getFileUpdateCount totals them across the
   * tree.
   */
  private var fileUpdateCount = 0

  private val fileWarner: FileWarner = new FileWarner(warn(_), parentPathOpt.getOrElse(pathExp))

  def expired = nowIsLaterThan(cacheExpirationTime)

  /**
   * Example: lastScanModTime starts at 0. Scan 1 sees mod time 100, scans fully, stores 100 and
   * leaves the flag false. Scan 2 sees 100 again, scans fully and sets the flag. Scan 3 with 100,
   * before the TTL runs out, uses the cache.
   */
  def canUseCache(currentScanModTime: Long): Boolean =
    currentScanModTime == lastScanModTime && scannedSameModTimeTwice && !expired

  /**
   * Returns a fresh merged map, not the node's own map. Child nodes are rescanned every time,
   * whether or not this node used its cache.
   */
  def scan(): mutable.Map[String, FileInfo] = {
    debug(s"Performing scan... parentPathOpt = ${parentPathOpt}")

    if (isSingleFile) {
      val filePath = childPath(pathExp)
      if (!shouldDenyList(filePath)) {
        if (scanFile(filePath)) {
          fileWarner.markValid()
        } else {
          fileWarner.markInvalid()
        }
      }
    } else {
      var newScanModTime = lastScanModTime
      // check does parent folder exists and get its mod time
      parentPathOpt.foreach(parentPath => {
        getDirMetadata(parentPath) match {
          case Some(dirMeta) =>
            fileWarner.markValid()
            newScanModTime = dirMeta.lastModified
          case None =>
            fileWarner.markInvalid()
            return mutable.Map.empty[String, FileInfo]
        }
      })

      fileMetadataLost = false
      parentPathOpt match {
        // On the cached path only known files are rechecked. A file newly added to the directory
        // is found only after its modification time changes or the TTL expires.
        case Some(parentPath) if (canUseCache(newScanModTime)) =>
          debug(s"Skipping re-scan of $parentPath since it hasn't been modified since $lastScanModTime")
          files.keySet.foreach((file) => scanFile(file))
        case _ =>
          // Each full scan restarts the TTL window.
          cacheExpirationTime = fromNow(CacheTtl)
          scanWildcard()
      }
      // If any file lost its metadata during this pass, the flag stays false, so the next scan is
      // a full one.
      if (newScanModTime == lastScanModTime) {
        scannedSameModTimeTwice = !fileMetadataLost
      } else {
        lastScanModTime = newScanModTime
        scannedSameModTimeTwice = false
      }
    }
    files ++ subDirs.values.flatMap(_.scan())
  }

  private def isSingleFile = {
    firstStar == -1
  }

  /**
   * Returns true when the info was stored. On failure it returns true only when another process
   * has the file locked; the path then counts as present and keeps any earlier info.
   */
  private def addFileInfo(filePath: String, fileMeta: FileMeta): Boolean = {
    val addInfo = Try {
      files(filePath) = getFileInfo(fileMeta)
    }
    addInfo match {
      case Success(value) => true
      case Failure(e) =>
        warn(e, s"Cannot get file info from $filePath")
        // this can happen when file is locked by other process
        e.isInstanceOf[FileSystemException] && e.getMessage.contains("process cannot access")
    }
  }

  /**
   * Returns true when the file is unchanged or its info was refreshed. It returns false when the
   * filter rejects the file, its metadata is missing, or reading it failed, so callers drop the
   * path.
   */
  private def scanFile(filePath: String): Boolean = {
    getFileMetadata(filePath) match {
      case Some(fileMeta) =>
        debug(s"Found metadata: $filePath.  metadata = $fileMeta")
        // check filter and existing fingerprint for this file
        if (filterFiles(fileMeta)) {
          files -= filePath
        } else {
          val oldFileInfo = files.get(filePath)
          // If an entry exists with the same size and modification time, it is kept as is and no
          // fingerprint is read.
          if (!(oldFileInfo.isEmpty || oldFileInfo.get.size != fileMeta.size ||
            oldFileInfo.get.lastModified != fileMeta.lastModified)) return true
          fileUpdateCount += 1
          return addFileInfo(filePath, fileMeta)
        }
      case None =>
        debug(s"Did not find metadata.  filepath = $filePath")
        files -= filePath
        // This may mean two things (1) we have temporarily lost access to the file (that is, file isn't there at all)
        // or (2) it's actually a dir.  In either case, mark ourselves as not having scanned twice therefore we'll get another chance
        // to scan if we do have access again either to the actual file or the proper dir.
        scannedSameModTimeTwice = false
        fileMetadataLost = true
    }
    false
  }

  private def getFileInfo(metadata: FileMeta) = {
    val inputStream: InputStream = getInputStream(metadata.path)
    try {
      // An exception from getInputStream or fingerprinting propagates to the Try in addFileInfo.
      // The stream is closed in every case.
      val byteCountAndFingerprint = FileFingerprint(inputStream, FingerprintSize)
      FileInfo(metadata, byteCountAndFingerprint.fingerprint, byteCountAndFingerprint.byteCount)
    } finally {
      SumoIOUtils.closeQuietly(inputStream)
    }
  }

  private[wildcard] def scanWildcard() {
    debug(s"Performing wildcard scan for $pathExp ...")
    val currentFiles = mutable.Set[String]()
    val currentSubDirs = mutable.Set[String]()

    val lastSlashBeforeStar = pathExp.lastIndexOf(separator, firstStar)
    if (lastSlashBeforeStar != -1) {
      val (minimalSubDir, remainingPathExp) =
        if (parentPath.isEmpty) {
          (pathExp.substring(0, lastSlashBeforeStar),
            pathExp.substring(lastSlashBeforeStar + 1))
        } else {
          val firstSlashBeforeFirstStar = pathExp.substring(0, firstStar).indexOf(separator)
          (pathExp.substring(0, firstSlashBeforeFirstStar),
            pathExp.substring(firstSlashBeforeFirstStar + 1))
        }
      val minChildPath: String = childPath(minimalSubDir)

      debug(s"Wildcard break down.  Parent path = '$parentPath',  " +
        s"Minimal sub directory = '$minimalSubDir',  " +
        s"Minimal child path = '$minChildPath' and " +
        s"Remaining part '$remainingPathExp'")

      // A missing directory creates no child, so any existing child for it is removed below.
      if (!getDirMetadata(minChildPath).isDefined) {
        debug(s"Minimal sub directory child path $minChildPath does not exist or could not be read; skipping")
      } else {
        subDirs.getOrElseUpdate(minimalSubDir, newDirectoryNode(minChildPath, remainingPathExp))
        currentSubDirs += minimalSubDir
      }
    } else {
      if (pathExp.substring(firstStar).startsWith(DirectoryRecursiveExp))
        scanRecursiveWildcard(currentFiles, currentSubDirs)
      else
        scanNonRecursiveWildcard(currentFiles, currentSubDirs)
    }

    // Only the plain-file case fills currentFiles. In every other branch, all files held directly
    // by this node are removed.
    val deletedFiles = files.keySet -- currentFiles
    files --= deletedFiles
    fileWarner.markInvalid(deletedFiles)
    val deletedSubDirs = subDirs.keySet -- currentSubDirs
    subDirs --= deletedSubDirs
  }

  private def scanRecursiveWildcard(currentFiles: mutable.Set[String], currentSubDirs: mutable.Set[String]) {
    debug(s"Scan recursive wildcard starting...  current files = $currentFiles and current sub directories: $currentSubDirs")
    val pathA = pathExp.substring(math.min(firstStar + 3, pathExp.length)) //skip over **/
    if (pathA.nonEmpty) {
      subDirs.getOrElseUpdate("", newDirectoryNode(parentPath, pathA))
    } else {
      subDirs.getOrElseUpdate("", newDirectoryNode(parentPath, "*"))
    }
    currentSubDirs += ""

    listDirectory(parentPath).foreach(entry => {
      if (entry.isDir) {
        subDirs.getOrElseUpdate(entry.name, newDirectoryNode(childPath(entry.name), pathExp))
        currentSubDirs += entry.name
      }
    })
    debug(s"Scan recursive wildcard finished ....  current files = $currentFiles and current sub directories: $currentSubDirs")
  }

  private def scanNonRecursiveWildcard(currentFiles: mutable.Set[String], currentSubDirs: mutable.Set[String]) {
    // The first case matches directories named by the segment before the first separator. The
    // second matches files in this directory.
    if (pathExp.contains(separator)) scanNonRecursiveWildcardCase1(currentSubDirs) else scanNonRecursiveWildcardCase2(currentFiles)
  }

  private def scanNonRecursiveWildcardCase1(currentSubDirs: mutable.Set[String]) {
    debug(s"Scan non-recursive wildcard case 1 starting ... current sub directories = $currentSubDirs")
    val firstSlash = pathExp.indexOf(separator)
    val patternA = getPatternForPathExpSegment(pathExp.substring(0, firstSlash))
    val pathB = pathExp.substring(firstSlash + 1)

    listDirectory(parentPath).foreach(entry => {
      if (entry.isDir && patternA.get.matcher(entry.name).matches()) {
        subDirs.getOrElseUpdate(entry.name, newDirectoryNode(childPath(entry.name), pathB))
        currentSubDirs += entry.name
      }
    })
    debug(s"Scan non-recursive wildcard case 1 finished ... current sub directories = $currentSubDirs")
  }

  private def scanNonRecursiveWildcardCase2(currentFiles: mutable.Set[String]) {
    debug(s"Scan non-recursive wildcard case 2 starting ... parent path = ${parentPath}, current files = $currentFiles")
    val patternA = getPatternForPathExpSegment(pathExp)

    listDirectory(parentPath).foreach(entry => {
      debug(s"Found entry: $entry.  name=${entry.name}.  isDir=${entry.isDir}.  isValidFile=${isValidFile(entry.name, patternA)}")
      if (!entry.isDir && isValidFile(entry.name, patternA)) {
        if (scanFile(childPath(entry.name))) {
          // Files for which scanFile returns false are left out here and then removed from this
          // node by scanWildcard.
          currentFiles += childPath(entry.name)
        }
      }
    })
    debug(s"Scan non-recursive wildcard case 2 finished ... current files = $currentFiles")
  }

  private def getPatternForPathExpSegment(segment: String): Option[Pattern] = {
    if (segment.nonEmpty)
      // Dots are escaped and each star becomes ".*"; other regex characters pass through. For
      // example, "app*.log" becomes "app.*[.]log", and matches() requires the whole name to fit.
      Some((segment).replaceAll("[.]", """[.]""").replaceAll("[*]", ".*").r.pattern) else None
  }

  private def isValidFile(path: String, pattern: Option[Pattern]): Boolean = {
    // A None pattern accepts every name that is not deny-listed.
    !shouldDenyList(childPath(path)) && pattern.forall(_.matcher(path).matches())
  }

  private[wildcard] def parentPath = {
    parentPathOpt.getOrElse("")
  }

  /**
   * Get a full child path composed of this node's parent and a given path
   */
  protected def childPath(path: String): String = {
    // Example: "/var" + "x" and "/var/" + "x" both give "/var/x". An empty parent turns "foo" into
    // "/foo".
    parentPath + (if (!parentPath.endsWith(separator) && !path.startsWith(separator)) separator else "") + path
  }

  private[wildcard] def getFileUpdateCount: Int = {
    fileUpdateCount + subDirs.values.map(_.getFileUpdateCount).sum
  }

  override def toString(): String = {
    s"DirectoryNode($parentPathOpt, $pathExp)"
  }

  protected def separator = File.separator

  /**
   * A None result is treated as missing or unreadable: scan then returns nothing, and scanWildcard
   * skips the subdirectory.
   */
  protected def getDirMetadata(path: String): Option[DirMeta]

  protected def getFileMetadata(path: String): Option[FileMeta]

  protected def listDirectory(path: String): Seq[DirEntry]

  protected def newDirectoryNode(parentPath: String, pathExp: String): DirectoryNode

  protected def getInputStream(path: String): InputStream

}
