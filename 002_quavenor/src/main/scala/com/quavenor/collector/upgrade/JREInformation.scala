/*
 * Finds Java runtimes on disk and describes each one by its version, root folder and java
 * executable. A folder counts as a runtime root when a java executable lies somewhere beneath it
 * and a version can be read. The version comes first from the Implementation-Version line of the
 * manifest inside rt.jar, and otherwise from a version.txt file. Roots come either from scanning a
 * folder for subfolders named jre*, or from an executable whose ancestor bin folder (Contents on
 * Mac) gives the root. The running JVM is found this way through java.home.
 */
package com.quavenor.collector.upgrade

import java.io.{File, FileFilter}

import com.quavenor.util.collector.{JREVersion, MediaType}
import com.quavenor.util.log.Logging

import scala.io.Source
import scala.jdk.CollectionConverters._

case class JREInformation(version: JREVersion, root: File, executable: File)

/**
  * Provides methods to search a path for existing JREs and extract JRE information.
  */
trait JRESearcher {

  def getJREFromRoot(jreRoot: File): Option[JREInformation]

  /**
   * Only direct subdirectories whose names start with "jre" are tried, and those without a
   * findable executable and readable version are dropped.
   */
  def getAllJREs(inFolder: File): Array[JREInformation] = {
    inFolder
      .listFiles(new FileFilter {
        override def accept(file: File): Boolean = file.isDirectory && file.getName.startsWith("jre")
      })
      .flatMap(getJREFromRoot)
  }

  /**
   * Stores the requested version's text and length before scanning; the match itself relies on
   * JREVersion equality.
   */
  def findJREWithVersion(inFolder: File, version: JREVersion): Option[JREInformation] = {
    toVersionLength = version.toString.length
    toJRE = version.toString
    getAllJREs(inFolder).find({_.version == version})
  }

  def getJREFromRuntime: Option[JREInformation] = {
    val executable = if (MediaType.isWindows) {
      new File(System.getProperty("java.home"), "bin/java.exe")
    } else {
      new File(System.getProperty("java.home"), "bin/java")
    }
    getJREFromExecutable(executable)
  }

  /**
   * For example, /opt/jre8/bin/java climbs to its bin ancestor, so /opt/jre8 is the root that gets
   * inspected.
   */
  def getJREFromExecutable(executable: File): Option[JREInformation] = {
    getJREFromRoot(getRoot(executable));
  }

  protected def getRoot(executable: File): File

  // Remembers the version last asked for by findJREWithVersion
  var toVersionLength: Int = 9
  var toJRE: String = ""

}

object InboxJRESearcher extends JRESearcher with Logging {

  override def getJREFromRoot(root: File): Option[JREInformation] = {
    for (exec <- getExecutable(root);
         version <- getVersion(root, exec))
      yield JREInformation(version, root.getCanonicalFile, exec)
  }

  protected def getVersion(root: File, exec: File): Option[JREVersion] = {
    import java.util.zip.ZipFile
    getRt(root) match {
      case Some(rtFile) =>
        val versionPattern = """Implementation-Version: (.*)""".r
        // The zip and the line source are each closed in finally blocks, even when no manifest or
        // no matching line is found.
        val zipFile = new ZipFile(rtFile)
        try zipFile.entries().asScala.find(_.getName contains "MANIFEST.MF") flatMap {
          manifest =>
            val source = Source.fromInputStream(zipFile.getInputStream(manifest))
            try source.getLines()
              .find(_ startsWith "Implementation-Version:") flatMap {
              result =>
                versionPattern.findFirstMatchIn(result) map {
                  m =>
                    val version = m.group(1)
                    info("JRE version " + version + " got under " + root.getCanonicalPath)
                    JREVersion(version)
                }
            } finally source.close()
        } finally zipFile.close()

      case None =>
        getVersionTxt(root) match {
          case Some(versionFile) =>
            import java.nio.charset.Charset

            val versionString = org.apache.commons.io.FileUtils.readFileToString(versionFile, Charset.defaultCharset()).trim()
            info("version detected - " + versionString)
            // Requires exactly five dot-separated number groups, so "1.8.0.292.10" is accepted and
            // "1.8.0" is rejected.
            val versionPattern = """^\d+\.\d+\.\d+\.\d+\.\d+$""".r
            if (versionString.matches(versionPattern.regex)) {
              info("Version string matches the pattern.")
              Option(JREVersion(versionString))
            } else {
              info("Version string does not match the pattern.")
              None
            }

          case None =>
            error(s"Could find version.txt file")
            None
        }
    }
  }

  /**
   * Checks direct children first, then recurses into subdirectories in listing order and returns
   * the first hit. Every subdirectory is still searched after a match, because the array is mapped
   * eagerly.
   */
  protected def searchFile(root: File, name: String): Option[File] = {
    val these = root.listFiles
    these.find(_.getName == name).orElse(
      these.filter(_.isDirectory).flatMap(searchFile(_, name)).headOption)
  }

  /**
   * The starting file itself is checked first, and the walk returns None once it passes the
   * filesystem top.
   */
  protected def searchParent(child: File, name: String): Option[File] = {
    if (child.getName == name) Some(child)
    else Option(child.getParentFile).flatMap(searchParent(_, name))
  }

  protected def getRt(root: File): Option[File] = {
    searchFile(root, "rt.jar")
  }

  protected def getVersionTxt(root: File): Option[File] = {
    searchFile(root, "version.txt")
  }

  protected def getExecutable(root: File): Option[File] = {
    if (MediaType.isWindows) {
      searchFile(root, "java.exe")
    } else {
      searchFile(root, "java")
    }
  }

  override protected def getRoot(executable: File): File = {
    val dirName = if (MediaType.isMac) "Contents" else "bin"
    // Throws when no ancestor has the expected name, because of get.
    searchParent(executable, dirName).map(_.getParentFile).get
  }
}
