/*
 * Decides which files a wildcard directory blade collects. The companion object holds fixed
 * settings and a deny check. The scanner builds a path node, plus blacklist nodes or matchers,
 * from the pathExp and blacklist config entries. Each scan walks the path node, drops blacklisted
 * files, and flags the files of the first scan after a reconfiguration as backlog. Subclasses
 * supply the directory node type.
 */
package com.quavenor.collector.blade.wildcard

import java.util.concurrent.atomic.AtomicBoolean

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.CollectorProperties.{BlockGzFiles, FingerprintSize => ConfigFingerPrintSize, RegexPathExpressionMatcher => PathExpressionMatcherKey}
import com.quavenor.collector.blade.{BladeScanner, DefaultRegexConfigs, LinearWildcardPathExpressionMatcher, PathMatcher, RegexPathExpressionMatcher}
import com.quavenor.util.collector.MediaType
import com.quavenor.util.time.TimeConstants._

object DirectoryBladeScanner extends DynamicProperties {

  val FingerprintSize = ConfigFingerPrintSize.get

  val OldFingerprintSize = 512

  val DirectoryRecursiveExp = "**"

  // File extensions treated as static content.
  val StaticFileExtensions:Set[String] = Set(
    "tar.gz"
  )

  // Regex for matching extensions/names to not ingest
  private val FileExtensionDenylist =
    """.*[.](tar|bz2|z|zip|jar|war|7z|rar|exe|dll|xz)$""".r.pattern

  /**
   * Leading and repeated slashes are tolerated, so "//var//log/wtmp" also matches.
   */
  private val BinaryFileDenylist =
    """^/+var/+log/+(lastlog|btmp|wtmp)$""".r.pattern

  // enabled by default
  private val includeTargz = dynamicBooleanProperty("targz.enabled", true).get

  /**
   * Example: "app.log.gz" is denied when BlockGzFiles is on, while "app.tar.gz" passes if targz is
   * enabled. The extension regex has no case flag, so "A.ZIP" is not matched. includeTargz is read
   * once, at object initialisation.
   */
  def shouldDenyList(fullPath: String): Boolean = {
    if (FileExtensionDenylist.matcher(fullPath).matches() ||
        BinaryFileDenylist.matcher(fullPath).matches()) {
      return true
    }
    // Block gz files unless they are tar.gz and targz is enabled
    if (BlockGzFiles.get && fullPath.endsWith(".gz")) {
      if (!fullPath.endsWith(".tar.gz") || !includeTargz) {
        return true
      }
    }
    false
  }
}

/**
 * A missing bladeId becomes -1, but scanInterval is required: config(...) throws if it is absent.
 * The interval is floored at 2 s, so 500 becomes 2000.
 */
abstract class DirectoryBladeScanner(config: Map[String, Any])
  extends BladeScanner[Set[FileInfo]](
    config.getOrElse("bladeId", -1L).asInstanceOf[Long],
    math.max(2.secondsAsMs, config("scanInterval").asInstanceOf[Long])
  ) {

  private var pathExp: String = ""
  private var blacklist: String = ""
  private var pathNode: DirectoryNode = null
  private var blackListNodes: Array[DirectoryNode] = null
  private var blackListMatchers: Array[PathMatcher] = null
  private val firstScan = new AtomicBoolean(false)
  private val LegacyPathExpressionMatcher = "Legacy"
  private val pathExpressionMatcher = PathExpressionMatcherKey.get

  protected val isCaseInsensitiveFileSystem = MediaType.isWindows

  /**
   * Selects the matcher by simple class name. A value other than these two throws a MatchError; it
   * is only called when the setting is not "Legacy".
   */
  private def getBlacklistMatcher(pathExpression: String): PathMatcher = {
    val LinearWildcardMatcher = classOf[LinearWildcardPathExpressionMatcher].getSimpleName
    val RegexWildcardMatcher = classOf[RegexPathExpressionMatcher].getSimpleName

    pathExpressionMatcher match {
      case LinearWildcardMatcher => new LinearWildcardPathExpressionMatcher(pathExpression, isCaseInsensitive = isCaseInsensitiveFileSystem)
      case RegexWildcardMatcher => new RegexPathExpressionMatcher(pathExpression, DefaultRegexConfigs.wildCardRegexConfig, isCaseInsensitiveFileSystem)
    }
  }

  // See if anything has really changed and we need to do a hard reset.
  protected def hasConfigChanged(config: Map[String, Any]): Boolean = {
    val newPathExp = config.get("pathExp").getOrElse("").asInstanceOf[String].trim()
    // A missing blacklist defaults to ",".
    val newBlacklist = config.get("blacklist").getOrElse(",").asInstanceOf[String].trim

    if (pathExp == newPathExp && blacklist == newBlacklist) {
      false
    } else {
      true
    }
  }

  // Reset state given a new configuration.
  protected def reconfigImpl(config: Map[String, Any]) {
    val newPathExp = config.get("pathExp").getOrElse("").asInstanceOf[String].trim()
    val newBlacklist = config.get("blacklist").getOrElse(",").asInstanceOf[String].trim

    firstScan.set(false)
    pathExp = newPathExp
    pathNode = getDirectoryNode(pathExp)
    blacklist = newBlacklist
    // Java's split discards trailing empty strings, so "," yields no entries and therefore no
    // blacklist. "a.log, b.log" yields two entries, which are trimmed below.
    val allBlacklists = blacklist.split(',')
    blackListNodes = allBlacklists.map(bl => getDirectoryNode(bl.trim))
    blackListMatchers = if(pathExpressionMatcher != LegacyPathExpressionMatcher){
      allBlacklists.map(bl => getBlacklistMatcher(bl.trim))
    } else { Array[PathMatcher]() }
  }

  protected def scanDirectoryImpl(): Option[Set[FileInfo]] = {
    val (localPathNode, localBlackListNodes, localBlackListMatchers, localFirstScan) =
      // The four fields are read together under configLock, so a concurrent reconfiguration cannot
      // mix old and new state. The scan itself runs outside the lock.
      configLock.synchronized { (pathNode, blackListNodes, blackListMatchers, firstScan) }

    var allFilesMap = localPathNode.scan()
    var allFiles = allFilesMap.values.toSet
    if (pathExpressionMatcher != LegacyPathExpressionMatcher) {
      // A file is kept only if no matcher matches its map key. Once running is false, every
      // remaining entry is dropped.
      allFilesMap = allFilesMap.filter(fileInfo => {
        running && localBlackListMatchers.forall(matcher => !matcher.matches(fileInfo._1))
      })
      allFiles = allFilesMap.values.toSet
    } else {
      // TODO: This is still O(n*m). The right way of doing it is to create a lookup table of all the blacklisted files
      localBlackListNodes.foreach(dn => if(!allFiles.isEmpty && running) {
        val blacklistFiles: Set[FileInfo] = dn.scan().values.toSet
        allFiles= allFiles -- blacklistFiles
      })
    }
    // totalFile starts at -1, so the first scan always logs; after that, it logs only when the
    // count changes.
    if (totalFile != allFiles.size) {
      totalFile = allFiles.size
      info(s"Finished directory scanning. Found $totalFile applicable files.")
    }

    // compareAndSet lets only the first scan after reconfigImpl reset the flag mark files as
    // backlog.
    if (localFirstScan.compareAndSet(false, true)) {
      allFiles.foreach(_.backlog = true)
    }
    Some(allFiles)
  }

  /**
   * half of the scan interval
   */
  protected def longScanThreshold = scanInterval / 2

  /**
   * This is invoked from reconfigImpl during construction, so implementations must not depend on
   * subclass fields that are still uninitialised.
   */
  protected def getDirectoryNode(pathExp: String): DirectoryNode

  type FileFilter = FileMeta => Boolean

  /**
   * A function used to filter out unwanted files; a file is skipped when it returns true.
   * By default no file is filtered out.
   */
  protected var fileFilter: FileFilter = { fileMeta => false }
  private var totalFile: Int = -1

  // This runs last, after the fields above are initialised, so pathNode and the blacklist arrays
  // are non-null before any scan.
  reconfigImpl(config)
}
