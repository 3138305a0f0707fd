/*
 * Tests the installer in four areas: registration through InstallerExample.main against a
 * ReceiverStandIn, backup and restore of a collector folder, the rewriting of wrapper.conf lines,
 * and the script and action source flags. Registration results are read from what main prints,
 * captured with Console.withOut, and credentials are checked in each target folder. The wrapper
 * and flag tests call InstallerHelper directly with fixed versions, so the expected lines and
 * flags follow from those versions alone.
 */
package com.quavenor.collector.installer

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import com.quavenor.collector.util.PropertyFile
import com.quavenor.interchange.collector.registration.CollectorErrorException
import com.quavenor.standin.{InstallerExample, ReceiverStandIn}
import com.quavenor.util.collector.CollectorVersion
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class InstallerTest {

  @Test def exampleFillsTheFolderTheCollectorRegistersFrom(): Unit = {
    val dir = Files.createTempDirectory("install").toFile
    // Started before the try, so the finally can always stop it.
    val standIn = new ReceiverStandIn(0, new File(dir, "received.txt")).start()
    try {
      val out = new ByteArrayOutputStream()
      // Console.withOut redirects only Scala Console output, and only for this block, which
      // captures the JSON result that main prints.
      Console.withOut(new PrintStream(out)) {
        InstallerExample.main(Array(new File(dir, "collector").getPath, standIn.baseUrl, "me@example.com", "secret"))
      }
      assertTrue(out.toString.contains("\"success\":true"), out.toString)
      assertTrue(InstallerHelper.credentialExists(new File(dir, "collector")))
      // One full-register-token request reached the receiver for this single registration.
      assertEquals(1, standIn.count("full-register-token"))
      // An empty password makes token generation throw instead of returning a token.
      assertThrows(classOf[CollectorErrorException], () => InstallerHelper.generateToken(standIn.baseUrl, "me@example.com", "", new ProxySettings()))

      // a truncated sources file is refused at registration, and the result says so
      val truncated = new File(dir, "truncated.json")
      // The JSON breaks off inside the first source, so it cannot parse.
      FileUtils.writeStringToFile(truncated, """{"api.version":"v1","sources":[{"sourceType":"LocalFile"""", UTF_8)
      val refused = new ByteArrayOutputStream()
      Console.withOut(new PrintStream(refused)) {
        InstallerExample.main(Array(new File(dir, "refused").getPath, standIn.baseUrl, "me@example.com", "secret", truncated.getPath))
      }
      assertTrue(Seq("\"success\":false", "collector.error.invalidSources").forall(refused.toString.contains), refused.toString)
      // A refused registration leaves no credential in its folder.
      assertFalse(InstallerHelper.credentialExists(new File(dir, "refused")))
    } finally {
      standIn.stop()
      FileUtils.deleteQuietly(dir)
    }
  }

  @Test def restoreBringsBackTheBackedUpFilesAndKeepsFoldersWithNoBackup(): Unit = {
    val home = Files.createTempDirectory("upgrade").toFile
    def file(path: String) = new File(home, path)
    try {
      FileUtils.writeStringToFile(file("config/notes.txt"), "before", UTF_8)
      // The backup holds notes.txt as "before". Restore reverts that file, while cache/state, made
      // after the backup, survives.
      assertTrue(InstallerHelper.backupAll(home))
      FileUtils.writeStringToFile(file("config/notes.txt"), "after", UTF_8)
      FileUtils.writeStringToFile(file("cache/state"), "made after the backup", UTF_8)
      assertTrue(InstallerHelper.restoreAll(home))
      assertEquals("before", FileUtils.readFileToString(file("config/notes.txt"), UTF_8))
      assertEquals("made after the backup", FileUtils.readFileToString(file("cache/state"), UTF_8))
    } finally FileUtils.deleteQuietly(home)
  }

  @Test def wrapperConfLinesFollowTheVersionJreAndFips(): Unit = {
    // The arguments are the new version, the install folder, a false flag, the java path of the
    // bundled JRE, and fips.
    def rewrite(line: String, fips: Boolean = false) = InstallerHelper.modifyWrapperConfLine(line, "21.0-1", "/opt/c", false, "/opt/c/jre/bin/java", fips)
    // Entry 1 gets the new version folder whatever version it named, and a newline is appended to
    // each rewritten line.
    assertEquals("wrapper.java.classpath.1=./21.0-1/lib/*\n", rewrite("wrapper.java.classpath.1=./20.1-3/lib/*"))
    // Entry 3 is replaced whatever its value: with the bc-fips jars when fips is set, and with the
    // bcp jars when it is not.
    assertEquals("wrapper.java.classpath.3=./21.0-1/optional-lib/bc-fips-*\n", rewrite("wrapper.java.classpath.3=x", fips = true))
    assertEquals("wrapper.java.classpath.3=./21.0-1/optional-lib/bcp*\n", rewrite("wrapper.java.classpath.3=x"))
    // Only the JAVA_COMMAND_LOCATION placeholder is swapped for the given java path; an explicit
    // java path is kept.
    assertEquals("wrapper.java.command=/opt/c/jre/bin/java\n", rewrite("wrapper.java.command=${JAVA_COMMAND_LOCATION}"))
    assertEquals("wrapper.java.command=/usr/bin/java\n", rewrite("wrapper.java.command=/usr/bin/java"))
  }

  @Test def scriptAndActionFlagsOnlyForOldVersionsAndUnlessDisabled(): Unit = {
    // Builds a property file from the pairs, runs the flag step with the action source off, and
    // returns both resulting flags.
    def flags(props: Map[String, String], script: Boolean, version: String) = {
      val file = new PropertyFile("UTF-8")
      props.foreach { case (k, v) => file.put(k, v) }
      InstallerHelper.addScriptAndActionSourceFlags(file, script, enableActionSource = false, CollectorVersion(version))
      (file.get("enableScriptSource"), file.get("enableActionSource"))
    }
    // 19.227-99 gets the script flag and 19.228-1 does not, so the version cutoff lies between
    // them.
    assertEquals((Some("true"), None), flags(Map.empty, script = true, "19.227-99"))
    assertEquals((None, None), flags(Map.empty, script = true, "19.228-1"))
    // disableScriptSource true suppresses the flag, even on an old version.
    assertEquals((None, None), flags(Map("disableScriptSource" -> "true"), script = true, "19.100-1"))
    // disableActionSource false sets enableActionSource, although the call passed false for it.
    assertEquals((None, Some("true")), flags(Map("disableActionSource" -> "false"), script = false, "19.100-1"))
    val settings = new InstallerSettings()
    settings.setVariable("disableScriptSource", "false")
    // In InstallerSettings, disableScriptSource false reads back as enableScriptSource true.
    assertEquals("true", settings.getEnableScriptSource)
  }
}
