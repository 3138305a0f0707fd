package com.quavenor.collector.blade.wildcard

import com.quavenor.util.time.TimeConstants._

import scala.collection.mutable.HashMap

class LocalDirectoryBladeScanner(config: Map[String, Any], val bladeOpt: Option[LocalWildcardBlade] = None)
  extends DirectoryBladeScanner(config) {

  private def getFileFilter(config: Map[String, Any]) = {

    val ignoreOlderThanOpt: Option[Long] = config.get("ignoreOlderThanStartTime").map(report => report.asInstanceOf[Long])
    // Read as an Int number of days, so 7 becomes 604,800,000 ms.
    val maxAgeDurationInMilliSecondsOpt: Option[Long] = config.get("maxAgeDays").map(report => report.asInstanceOf[Int].daysAsMs)

    def maxAgefileFilter(fileMeta: FileMeta) = {
      // Strictly greater than the max age is skipped. The age uses `now` at filter time, so it
      // shifts between scans.
      maxAgeDurationInMilliSecondsOpt.exists(MaxAgeDurationInMilliSeconds => MaxAgeDurationInMilliSeconds < now - fileMeta.lastModified)
    }

    def startTimefileFilter(fileMeta: FileMeta) = {
      ignoreOlderThanOpt.exists(ignoreOlderThan => fileMeta.lastModified < ignoreOlderThan)
    }

    { fileMeta: FileMeta =>
      startTimefileFilter(fileMeta) || // Filter all files that are older than ignoreOlderThan
        maxAgefileFilter(fileMeta) // Filter all files that are older than the maximum age.
    }
  }

  protected def getDirectoryNode(pathExp: String): DirectoryNode =
    // The node reads the scanner's current fileFilter on every check, so a changed age limit
    // applies without rebuilding the nodes.
    new LocalDirectoryNode(dirOption = None, pathExp = pathExp, fileFilter = fileMeta => fileFilter(fileMeta), scannerOpt = Some(this))

  override protected def hasConfigChanged(config: Map[String, Any]): Boolean = {
    // Reset the file filter
    fileFilter = getFileFilter(config)

    // Call the superclass's method
    super.hasConfigChanged(config)
  }

  override protected def reconfigImpl(config: Map[String, Any]): Unit = {
    // Reset the file filter
    fileFilter = getFileFilter(config)

    // Call the superclass's method
    super.reconfigImpl(config)
  }

  override protected def scanDirectoryImpl(): Option[Set[FileInfo]] = {
    // Remove duplicate files with the same path, keeping the one with the larger fingerprint.
    for (allFiles <- super.scanDirectoryImpl()) yield {
      val dupMap = new HashMap[String, FileInfo]()
      // When a path appears twice, the larger fpBytes wins. On a tie, whichever the set yields
      // first is kept.
      allFiles.foreach { fileInfo: FileInfo =>
        dupMap.get(fileInfo.metadata.path) match {
          case Some(fi) =>
            if (fileInfo.fpBytes > fi.fpBytes) {
              dupMap(fileInfo.metadata.path) = fileInfo
            } // Otherwise keep the old one.
          case None =>
            dupMap(fileInfo.metadata.path) = fileInfo
        }
      }
      dupMap.values.toSet
    }
  }
}
