package com.quavenor.standin

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.TimeUnit

import com.quavenor.collector.auth.RegistrationResultSerializer
import com.quavenor.collector.installer.{InstallerHelper, InstallerSettings, ProxySettings}
import org.apache.commons.io.FileUtils

/**
 * An example doing the part of the installer program (which isn't here) that the installer helpers serve: it fills an
 * install folder the way they expect, gets a one-time token from the receiver, starts the collector there once and prints
 * the registration result the helper reads.
 *
 * Usage: InstallerExample <install folder> <receiver URL> <email> <password> [sources JSON file]
 */
object InstallerExample {
  private val CollectorVersion = "20.1-SNAPSHOT"

  def main(args: Array[String]): Unit = {
    val installDir = new File(args(0))
    val url = args(1)
    new File(installDir, "config").mkdirs()

    val token = InstallerHelper.generateToken(url, args(2), args(3), new ProxySettings())
    val settings = new InstallerSettings(name = InstallerHelper.getDefaultCollectorName, url = url, token = token,
      sources = args.lift(4).orNull)
    settings.addAdditionalConfig("aws.metadata.cache.enabled", "false")
    settings.saveProperties(InstallerHelper.getConfigFile(installDir), InstallerHelper.getCollectorConfigFile(installDir))

    // the wrapper.conf the installer ships, then the helper's rewrite of it for this version and JRE
    FileUtils.writeStringToFile(new File(installDir, "config/wrapper.conf"),
      Seq("wrapper.java.command=${JAVA_COMMAND_LOCATION}", "wrapper.java.mainclass=org.tanukisoftware.wrapper.WrapperSimpleApp",
        "wrapper.app.parameter.1=com.quavenor.scala.collector.Collector", "wrapper.java.classpath.1=./lib/*",
        "wrapper.java.classpath.2=./" + CollectorVersion + "/conf", "wrapper.java.classpath.3=./optional-lib/*",
        "wrapper.java.library.path.1=./bin/native/lib", "wrapper.working.dir=..").mkString("", "\n", "\n"), UTF_8)
    InstallerHelper.updateWrapperConf(CollectorVersion, installDir, false,
      InstallerHelper.getJreLocation(false, installDir), settings.getFipsJce)
    InstallerHelper.addScriptAndActionSourceFlags(installDir)

    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val collector = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.quavenor.scala.collector.Collector")
      .directory(installDir).redirectErrorStream(true).redirectOutput(new File(installDir, "collector.out")).start()
    try {
      println(new RegistrationResultSerializer().serialize(InstallerHelper.waitForRegistrationResult(installDir)))
    } finally {
      collector.destroy()
      collector.waitFor(30, TimeUnit.SECONDS)
    }
  }
}
