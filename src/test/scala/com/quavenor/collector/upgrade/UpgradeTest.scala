/*
 * Tests the collector's self-upgrade from start to finish, plus two narrower cases. The main test
 * lays out a From build in the home, runs it under the native wrapper binary and has the receiver
 * offer To. The first offer has a jar changed after its manifest was made, so the MD5 check fails,
 * status 3 is reported and From stays installed. The second offer has the jar restored, and the
 * wrapper restarts the JVM at To. The disableUpgrade test checks that a plain run refuses an
 * inbound upgrade without fetching anything. The last test calls a ResourceDownloader directly.
 */
package com.quavenor.collector.upgrade

import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.jar.{Attributes, JarEntry, JarOutputStream, Manifest}
import java.util.zip.Deflater

import com.quavenor.collector.util.PropertyFile
import com.quavenor.interchange.collector.v1.UpgradeInstructionAvro
import com.quavenor.scala.collector.Collector
import com.quavenor.testkit.CollectorRun
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._
import scala.util.Using

class UpgradeTest {
  /**
   * The two versions differ only in build number; each appears in the jar manifest, the version
   * directory and the wrapper.conf classpath that layOut writes.
   */
  private val From = "21.1-100"
  private val To = "21.1-101"
  private val NoSources = """{"api.version":"v1","sources":[]}"""

  @Test def upgradesUnderTheWrapperOnceTheOfferedFilesMatchTheirMd5AndRestartsAtTheNewVersion(): Unit = {
    val run = new CollectorRun(NoSources, Map("upgrade.auto.enabled" -> "true", "upgrade.check.frequency" -> "2"))
    val release = new File(run.dir, "release")
    val standIn = run.standIn
    var wrapper: Option[Process] = None
    // run.start is never called here: the wrapper launches the collector from config/wrapper.conf,
    // and the "jvm 2" check later shows the wrapper started the JVM a second time.
    try {
      layOut(run.home, From)
      val binary = new File(run.home, "bin/wrapper")
      // Needs the wrapper binary installed at /usr/sbin/wrapper on the test host.
      FileUtils.copyFile(new File("/usr/sbin/wrapper"), binary)
      binary.setExecutable(true)
      // Created up front because wrapper.conf sends the wrapper's own log to logs/wrapper.log.
      new File(run.home, "logs").mkdirs()
      wrapper = Some(new ProcessBuilder(binary.getPath, new File(run.home, "config/wrapper.conf").getPath)
        .redirectErrorStream(true).redirectOutput(new File(run.dir, "wrapper.out")).start())
      // The first reported version, From, proves the laid-out build is the one running.
      run.awaitThat("the first upgrade check")(standIn.reportedVersions.contains(From))

      layOut(release, To)
      // The offer is made before the jar is changed, so appending afterwards makes the file's MD5
      // differ from the offered manifest.
      standIn.offerUpgrade(To, release)
      val jar = new File(release, s"$To/lib/collector.jar")
      // The bytes as built, kept for the second offer.
      val built = FileUtils.readFileToByteArray(jar)
      FileUtils.writeByteArrayToFile(jar, "changed after the manifest was made".getBytes(UTF_8), true)
      run.awaitThat("the failure report")(standIn.upgradeStatuses.nonEmpty)
      // The status tuple is (code, version, message): code 3, reported by the version still
      // running.
      assertEquals((3, From, "Download/stage failed. (Collector)"), standIn.upgradeStatuses.head)
      assertTrue(run.log.contains("MD5 mismatch from manifest"))
      // A check after the failure still reports From, and the classpath still points at From's
      // lib, so a failed download leaves the installation as it was.
      val checks = standIn.reportedVersions.size
      run.awaitThat("a check after the failure")(standIn.reportedVersions.size > checks)
      assertEquals(From, standIn.reportedVersions.last)
      assertEquals(Some(s"./$From/lib/*"), PropertyFile(new File(run.home, "config/wrapper.conf")).get("wrapper.java.classpath.1"))

      // With the original bytes back, the second offer's manifest matches the files.
      FileUtils.writeByteArrayToFile(jar, built)
      val manifest = standIn.offerUpgrade(To, release)
      // 120 s leaves room for download, staging and the wrapper's restart.
      run.awaitThat("the new version's report", 120000)(standIn.reportedVersions.lastOption.contains(To))
      assertEquals(Some(s"./$To/lib/*"), PropertyFile(new File(run.home, "config/wrapper.conf")).get("wrapper.java.classpath.1"))
      assertTrue(FileUtils.readFileToString(new File(run.home, "logs/wrapper.log"), UTF_8).contains("jvm 2"))
      assertFalse(new File(run.home, From).exists, "the old build is cleaned up after the restart")
      assertFalse(run.home.list.exists(n => n.endsWith(".backup") || n.startsWith("stage-") || n == ".upgradeMarker"))
      // The single status is still the earlier failure: the successful upgrade added none.
      assertEquals(1, standIn.upgradeStatuses.size)

      // Asks the collector, now running To, to upgrade from From to To with the manifest from the
      // second offer; the answer expected is code 2 with version To.
      standIn.sendInbound(_.upgradeCollectorAndJRE(new UpgradeInstructionAvro(manifest, From, To, null, null)))
      run.awaitThat("the answer to an upgrade to the running version")(standIn.upgradeStatuses.size == 2)
      assertEquals((2, To), (standIn.upgradeStatuses(1)._1, standIn.upgradeStatuses(1)._2))
    } finally {
      // SIGTERM first, up to 60 s for the wrapper and its JVM to stop, then a forced kill if they
      // have not.
      wrapper.foreach { p => p.destroy(); p.waitFor(60, TimeUnit.SECONDS); p.destroyForcibly() }
      run.close()
    }
  }

  @Test def disableUpgradeRefusesTheUpgradeAndNeverChecks(): Unit = {
    // disableUpgrade is put in user.properties; the collector properties would otherwise enable
    // automatic checks every second.
    val run = new CollectorRun(NoSources, Map("config.retriever.pulse" -> "1000", "upgrade.auto.enabled" -> "true",
      "upgrade.check.frequency" -> "1"), Map("disableUpgrade" -> "true"))
    try {
      val release = new File(run.dir, "release")
      // A one-file release is enough, since nothing should be fetched.
      FileUtils.writeStringToFile(new File(release, s"$To/lib/readme.txt"), "a build", UTF_8)
      val manifest = run.standIn.offerUpgrade(To, release)
      run.start()
      // The upgrade instruction arrives inbound, not through a check the collector makes.
      run.standIn.sendInbound(_.upgrade(manifest))
      run.awaitThat("the refusal")(run.standIn.upgradeStatuses.nonEmpty)
      assertEquals(3, run.standIn.upgradeStatuses.head._1)
      assertTrue(run.standIn.upgradeStatuses.head._3.contains("disableUpgrade=true"))
      // Neither the manifest nor an upgrade check was requested from the receiver, so the refusal
      // came before any download.
      assertEquals(0, run.standIn.count("manifest.json"))
      assertEquals(0, run.standIn.count("checkUpgrade"))
    } finally run.close()
  }

  /**
   * A collector build laid out the way a release ships it: `<version>/lib` holds the collector's jar (its manifest names
   * the version) and its libraries, with Debian's wrapper jar, which speaks to Debian's native wrapper, in place of the
   * Maven one; config/wrapper.conf runs it from the home (the wrapper's binary is in bin/).
   */
  private def layOut(dir: File, version: String): Unit = {
    val lib = new File(dir, s"$version/lib")
    lib.mkdirs()
    // Jars of this JVM's classpath, without the one whose name starts with "wrapper-"; the system
    // wrapper.jar is linked in its place. Symbolic links avoid copying each jar.
    val jars = System.getProperty("java.class.path").split(File.pathSeparator).map(new File(_))
      .filter(f => f.isFile && f.getName.endsWith(".jar") && !f.getName.startsWith("wrapper-"))
    (jars :+ new File("/usr/share/java/wrapper.jar")).foreach(j => Files.createSymbolicLink(new File(lib, j.getName).toPath, j.toPath))
    val manifest = new Manifest()
    manifest.getMainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
    manifest.getMainAttributes.put(Attributes.Name.IMPLEMENTATION_VERSION, version)
    // The directory holding the compiled Collector class; its whole tree is packed into
    // collector.jar under paths relative to it.
    val classes = new File(classOf[Collector].getProtectionDomain.getCodeSource.getLocation.toURI)
    Using.resource(new JarOutputStream(new FileOutputStream(new File(lib, "collector.jar")), manifest)) { out =>
      // Fastest compression, since the jar is rebuilt for every layout.
      out.setLevel(Deflater.BEST_SPEED)
      FileUtils.listFiles(classes, null, true).asScala.foreach { f =>
        out.putNextEntry(new JarEntry(classes.toPath.relativize(f.toPath).toString))
        Files.copy(f.toPath, out)
        out.closeEntry()
      }
    }
    FileUtils.writeLines(new File(dir, "config/wrapper.conf"), "UTF-8", Seq("wrapper.working.dir=..",
      s"wrapper.java.command=${System.getProperty("java.home")}/bin/java",
      "wrapper.java.mainclass=com.quavenor.scala.collector.Collector",
      s"wrapper.java.classpath.1=./$version/lib/*", s"wrapper.java.classpath.2=./$version/optional-lib/bctls*",
      s"wrapper.java.classpath.3=./$version/optional-lib/bcp*", s"wrapper.java.library.path.1=./$version/bin/native/lib",
      "wrapper.java.library.path.2=/usr/lib/jni", "wrapper.java.additional.1=-Dlog4j2.configurationFile=config/log4j2.xml",
      "wrapper.logfile=logs/wrapper.log", "wrapper.startup.timeout=120", "wrapper.restart.reload_configuration=TRUE").asJava)
  }

  /** A download whose target file cannot be opened still closes the download, so its pooled connection is freed. */
  @Test def downloadToFileClosesTheDownloadWhenTheTargetCannotBeOpened(): Unit = {
    var closed = false
    val downloader = new ResourceDownloader {
      protected def downloadResource(path: String): java.io.InputStream = new java.io.ByteArrayInputStream("jar".getBytes(UTF_8)) {
        override def close(): Unit = closed = true
      }
    }
    val dir = Files.createTempDirectory("download").toFile
    try {
      // The parent directory "missing" does not exist, so opening the target throws
      // FileNotFoundException after the download stream is already open; retries are off.
      assertThrows(classOf[java.io.FileNotFoundException], () => downloader.downloadToFile("lib/x.jar", new File(dir, "missing/x.jar"), retryOnFailure = false))
      assertTrue(closed, "the download stream must be closed when the target file cannot be opened")
    } finally FileUtils.deleteQuietly(dir)
  }
}
