/*
 * Supports the installer: it sets up logging, asks the receiver for a one-time registration token,
 * waits for a registration result file to appear, and edits configuration under the install
 * directory. All logging changes go to the root logger of the current log4j context. A console
 * appender for errors is installed when the object initialises, but only when launched by the
 * installer; a file appender is added later, once the install directory is known. Configuration
 * edits rewrite wrapper.conf for a collector version and JRE path and, for upgrades from versions
 * up to 19.227-99, switch on script and action sources in user.properties. Cleanup deletes
 * everything in the install directory except backup folders and the installer's hidden directory.
 */
package com.quavenor.collector.installer

import java.io._
import java.nio.charset.Charset

import com.quavenor.collector.auth.{RegistrationResult, RegistrationResultParser, RegistrationResultSerializer}
import com.quavenor.collector.processor.DiskBufferProcessor
import com.quavenor.collector.rest.{RestClientDeploymentRedirection, RestClientResponse, UnacceptableResponseException}
import com.quavenor.collector.util.PropertyFile
import com.quavenor.collector.ReceiverUrlSync
import com.quavenor.interchange.collector.registration.{CollectorErrorException, OneTimeTokenResponse}
import com.quavenor.scala.collector.Collector
import com.quavenor.util.collector.CollectorVersion
import com.quavenor.util.time.TimeSource
import com.quavenor.util.time.TimeConstants._
import org.apache.commons.io.FileUtils
import org.apache.logging.log4j.{Level, LogManager}
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.{ConsoleAppender, FileAppender}
import org.apache.logging.log4j.core.config.LoggerConfig
import org.apache.logging.log4j.core.filter.ThresholdFilter
import org.apache.logging.log4j.core.layout.PatternLayout
import org.json4s.native.JsonMethods
import org.json4s.{DefaultFormats, Extraction}
import resource._

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
  * Helper methods used by the installer.
  */
object InstallerHelper extends RestClientDeploymentRedirection with TimeSource {

  /**
   * Only used to turn an UnacceptableResponseException from token generation into the exception
   * that is rethrown.
   */
  val parser = new RegistrationResultParser

  /**
   * Set by the redirection callback below and starts as None.
   */
  var newUrl: Option[String] = None

  /**
   * Names of install subdirectories; cleanupFolder keeps each one with "back" appended, e.g.
   * "config" gives "configback".
   */
  val directories = Array("config", "cache", "metrics-cache", "sink-cache", "logs", DiskBufferProcessor.BufferDirectoryName)

  // Runs once, when the object is first touched, so console logging is switched only inside the
  // installer process.
  if (isRunningInInstaller) {
    initConsoleAppender()
  }

  /**
   * Reads the bottom frame of the current thread's stack, which is where the thread began. An
   * empty trace gives "Unknown", so the result is false.
   */
  def isRunningInInstaller: Boolean = {
    val trace = Thread.currentThread().getStackTrace
    val className = trace.lastOption.map(_.getClassName).getOrElse("Unknown")
    className.startsWith("com.install4j.runtime.launcher")
  }

  private class ConsoleBuilder extends ConsoleAppender.Builder[ConsoleBuilder]
  private class FileBuilder extends FileAppender.Builder[FileBuilder]

  /**
   * Removes every appender the root logger references before adding its own, so the console shows
   * only ERROR events in the given pattern.
   */
  def initConsoleAppender(): Unit = {
    val layout = PatternLayout.newBuilder()
      .withPattern("%d{yyyy-MM-dd HH:mm:ss,SSS ZZZZ} [%t] %-5p %c - %m%n")
      .build()
    val appender = new ConsoleBuilder()
      .withFilter(ThresholdFilter.createFilter(Level.ERROR, null, null))
      .withLayout(layout)
      .withName("SumoCollectorConsoleAppender")
      .build()
    appender.start()
    removeExistingAppender(rootLogger)
    rootLogger.addAppender(appender, Level.ERROR, null)
  }

  /**
   * Iterates over the given config's appender references but removes each one from the root
   * logger.
   */
  private def removeExistingAppender(loggerConfig: LoggerConfig): Unit = {
    val existingAppenderRefs = loggerConfig.getAppenderRefs.asScala
    existingAppenderRefs.foreach(appender => {
      rootLogger.removeAppender(appender.getRef)
    })
  }

  /**
   * Adds to the existing appenders without removing any, writing INFO and above to the installer
   * log in the hidden installer directory. Appending keeps earlier runs, and unbuffered IO puts
   * each line on disk as soon as it is logged.
   */
  def initFileAppender(installDir: File): Unit = {
    val layout = PatternLayout.newBuilder()
      .withPattern("%d{yyyy-MM-dd HH:mm:ss,SSS ZZZZ} [%t] %-5p %c - %m%n")
      .build()
    val logFile = new File(installDir, ".install4j/InstallerHelper.log")
    val appender = new FileBuilder()
      .withLayout(layout)
      .withName("SumoCollectorFileAppender")
      .withAppend(true)
      .withFilter(ThresholdFilter.createFilter(Level.INFO, null, null))
      .withBufferedIo(false)
      .withFileName(logFile.getCanonicalPath)
      .build()
    appender.start()
    rootLogger.addAppender(appender, Level.INFO, null)
  }

  /**
   * Option(...) turns a null URL into None.
   */
  override def onSuccessfulRedirection(newUrl: String) : Unit = {
    this.newUrl = Option(newUrl)
  }

  /**
   * Falls back to "Collector" when the local host name cannot be resolved.
   */
  def getDefaultCollectorName: String = {
    try {
      java.net.InetAddress.getLocalHost.getHostName
    } catch {
      case e: Exception => "Collector"
    }
  }

  @throws(classOf[ReceiverTimeoutException])
  @throws(classOf[RegistrationResultDeserializeException])
  def waitForRegistrationResult(installDir: File): RegistrationResult = {
    // Default deadline is two minutes.
    waitForRegistrationResult(installDir, 2.minutesAsMs)
  }

  @throws(classOf[ReceiverTimeoutException])
  @throws(classOf[RegistrationResultDeserializeException])
  def waitForRegistrationResult(installDir: File, timeoutMs: Long): RegistrationResult = {
    val resultFile = new File(installDir, new InstallerHelperConfig().installerResultFile)
    val serializer = new RegistrationResultSerializer
    val timeout = fromNow(timeoutMs)

    info("Waiting for result file: " + resultFile.getAbsolutePath)
    while (nowIsEarlierThan(timeout) && !resultFile.exists()) {
      sleep(200)
    }

    // Checked again after the loop because the loop also ends when the deadline passes.
    if (resultFile.exists()) {
      scala.util.Try {
        val fileContent: String = FileUtils.readFileToString(resultFile, Charset.defaultCharset())
        serializer.deserialize(fileContent)
      }.getOrElse(throw new RegistrationResultDeserializeException)
    } else {
      throw new ReceiverTimeoutException
    }
  }

  /**
   * Valid only means the unpacking call does not throw; its result is discarded.
   */
  def isTokenValid(tokenAndUrl: String): Boolean = {
    Try(TokenObfuscator.unobfuscate(tokenAndUrl)).isSuccess
  }

  /**
   * Creates an empty user.properties when it is missing, so callers can always load and save it.
   */
  def getConfigFile(installDir: File): File = {
    val configFile = new File(installDir, new InstallerHelperConfig().userPropertiesFile)
    if (!configFile.exists()) {
      configFile.createNewFile()
    }

    configFile
  }

  def getCollectorConfigFile(installDir: File): File = {
    val configFile = new File(installDir, new InstallerHelperConfig().collectorPropertiesFile)
    if (!configFile.exists()) {
      configFile.createNewFile()
    }

    configFile
  }

  @throws(classOf[CollectorErrorException])
  def generateToken(urlParam: String, username: String, password: String, proxySettings: ProxySettings): String = {
    implicit val formats = DefaultFormats

    val url = Option(urlParam).filter(_.nonEmpty).getOrElse(ReceiverUrlSync.ReceiverDefaultUrl)

    try {
      // Proxy settings are applied and the client is refreshed before the request so that the
      // client uses them.
      proxySettings.setup()
      refreshClient()
      makeRequest(
        url,
        "rest/registry/generate-one-time-token",
        "",
        List(200),
        headers = Map("email" -> username, "password" -> password)) {
        (httpResponse: RestClientResponse) =>
          val response = Extraction.extract[OneTimeTokenResponse](JsonMethods.parse(httpResponse.contents))
          response.getToken
      }
    }
    catch {
      case e: UnacceptableResponseException => throw parser.toReceiverException(e)
    }
  }

  /**
   * Credentials count as present when config/creds/main.properties exists; its contents are not
   * checked.
   */
  def credentialExists(installDir: File): Boolean = {
    new File(installDir, "config/creds/main.properties").exists()
  }

  def backupAll(installDir: File): Boolean = {
    CollectorUpgradeBackupHelper.backupAll(installDir)
  }

  def restoreAll(installDir: File): Boolean = {
    CollectorUpgradeBackupHelper.restoreAll(installDir)
  }

  /**
   * Deletes every entry in installDir whose name is not kept. Kept names are each directory with
   * "back" appended plus the hidden installer directory, and also "logs" when keepLog is set. With
   * keepLog, .log, .prop and .cfg files are first copied from the installer directory into logs.
   * Returns true whether or not deletions succeed.
   */
  def cleanupFolder(installDir: File, keepLog: Boolean = false): Boolean = {
    var folders = directories.map(_ + "back").toSet + ".install4j"
    if (keepLog) {
      val logs = new File(installDir, "logs")
      val i4j = new File(installDir, ".install4j")
      folders = folders + "logs"
      i4j.listFiles(new FileFilter {
        override def accept(pathname: File): Boolean = {
          val name = pathname.getName
          Set(".log", ".prop", ".cfg").exists(s => name.endsWith(s))
        }
      }).foreach(file => FileUtils.copyFileToDirectory(file, logs))
    }
    installDir.listFiles(new FileFilter {
      override def accept(pathname: File): Boolean = !(folders contains pathname.getName)
    }).foreach(FileUtils.deleteQuietly)
    true
  }

  def cleanTempFiles(tempDir: String): Boolean = {

    // Must match the whole name, e.g. "i4j_nlog_42.log" matches but "i4j_nlog.log" does not, since
    // ".+" needs at least one character.
    val name = "i4j_nlog.+\\.log"
    try {

      // Names of the installer's temp log files under tempDir
      val individualFilesList = Collector.getListOfFiles(tempDir)
        .map(f => f.getName())
        .filter(f => f.matches(name))

      // The result of each delete is ignored, so false is returned only when an exception is
      // thrown.
      individualFilesList.foreach( file => {
        val deleteFile = new File(tempDir, file)
        deleteFile.delete()
      })

      true
    }
    catch {
      case e: Exception =>
        error(s"Failed to delete the temp file under $tempDir")
        false
    }
  }

  /**
   * Loads user.properties, checks the blade files for Script and Alert types, and reads the
   * installed version from wrapper.conf before applying the flags and saving.
   */
  def addScriptAndActionSourceFlags(installDir: File): Unit = {
    val userPropertiesFile = getConfigFile(installDir)
    val propertyFile = PropertyFile(userPropertiesFile)

    val enableScriptSource = bladeExistsOfType(installDir, "Script")
    val enableActionSource = bladeExistsOfType(installDir, "Alert")

    val fromVersion  = getCollectorVersionFromWrapperConf(installDir)

    addScriptAndActionSourceFlags(propertyFile, enableScriptSource, enableActionSource, fromVersion)

    propertyFile.saveTo(userPropertiesFile)
  }

  def addScriptAndActionSourceFlags (
      userPropertyFile: PropertyFile,
      enableScriptSource: Boolean,
      enableActionSource: Boolean,
      fromVersion: CollectorVersion
    ): Unit = {

    // Only upgrades from versions at or below 19.227-99 are changed; newer versions leave the file
    // untouched.
    val fromVersionIsLessThanOrEqualTo19_227 = fromVersion.compare(CollectorVersion("19.227-99")) <= 0

    if (fromVersionIsLessThanOrEqualTo19_227) {
      val disableScriptSource = stringPropertyValueToBoolean(userPropertyFile.get("disableScriptSource"))
      val disableActionSource = stringPropertyValueToBoolean(userPropertyFile.get("disableActionSource"))

      // An explicit disable value of false, including any invalid value, turns the source on.
      // Otherwise a matching blade turns it on unless it is explicitly disabled with true.
      // Example: no disable key and a Script blade present gives enableScriptSource=true.
      if (disableScriptSource.contains(false) || enableScriptSource && !disableScriptSource.contains(true)) {
        userPropertyFile.put("enableScriptSource", "true")
      }
      if (disableActionSource.contains(false) || enableActionSource && !disableActionSource.contains(true)) {
        userPropertyFile.put("enableActionSource", "true")
      }
    }
  }

  /**
    * Get the path to java installed by installer
    */
  def getJreLocation(isMac: Boolean, installDir: File): String = {
    val installPath = installDir.getCanonicalPath
    if (isMac) {
      installPath + File.separator + ".install4j" + File.separator +
        "jre.bundle" + File.separator +
        "Contents" + File.separator +
        "Home" + File.separator +
        "jre"
    } else {
      installPath + File.separator + "jre"
    }
  }

  /**
    * update wrapper.conf based on the collector version
    */
  def updateWrapperConf(collectorVersion: String, installDir: File, isWin: Boolean, jreLocation: String, fipsJce: AnyRef): Boolean = {
    val installPath = installDir.getCanonicalPath
    val javaLocation = jreLocation + File.separator + "bin" + File.separator + "java"

    // A null fipsJce means FIPS is not used.
    val useFips = fipsJce != null && fipsJce.toString == "true"
    val confDir = new File(installPath, "config")
    val f1: File = new File(confDir, "wrapper.conf")
    val f2: File = new File(confDir, "wrapper-temp.conf")
    var reader: BufferedReader = null
    var writer: PrintWriter = null
    var errorHappened = false

    try {
      reader = new BufferedReader(new FileReader(f1))
      writer = new PrintWriter(new FileOutputStream(f2))
      var line = reader.readLine
      while (line != null) {
        val outLine = modifyWrapperConfLine(line, collectorVersion, installPath, isWin, javaLocation, useFips)
        writer.write(outLine)
        writer.flush()
        line = reader.readLine
      }
    } catch {
      case e: Exception =>
        error(s"Failed to update ${f1.getAbsolutePath}: ${e.getMessage}")
        errorHappened = true
    }
    finally {
      if (reader != null) reader.close()
      if (writer != null) writer.close()
      // Deleted only once closed, as an open file cannot be deleted on Windows.
      if (errorHappened) f2.delete
    }

    if (!errorHappened) {
      f1.delete
      f2.renameTo(f1)
    }

    !errorHappened
  }

  /**
    * Rewrites a single wrapper.conf line, keeping its line break.
    */
  private[installer] def modifyWrapperConfLine(line: String, collectorVersion: String, installPath: String, isWin: Boolean, javaLocation: String, useFips: Boolean): String = {
    if (line.indexOf("wrapper.java.classpath.1") >= 0) "wrapper.java.classpath.1=./" + collectorVersion + "/lib/*" + "\n"
    else if (line.indexOf("wrapper.java.classpath.3") >= 0) {
      if (useFips) "wrapper.java.classpath.3=./" + collectorVersion + "/optional-lib/bc-fips-*" + "\n"
      else "wrapper.java.classpath.3=./" + collectorVersion + "/optional-lib/bcp*" + "\n"
    }
    else if (line.indexOf("wrapper.java.library.path.1") >= 0) "wrapper.java.library.path.1=./" + collectorVersion + "/bin/native/lib" + "\n"
    // Rewrite JRE Location
    else if ((line.indexOf("${JAVA_COMMAND_LOCATION}") >= 0 || (line.indexOf("wrapper.java.command") >= 0 && line.indexOf(installPath) >= 0))) "wrapper.java.command=" + javaLocation + "\n"
    else if (isWin && (line.indexOf("wrapper.java.additional.2=-server") >= 0 || line.indexOf("wrapper.java.additional.3=-Djava.security.egd=file:/dev/./urandom") >= 0)) "#" + line + "\n"
    else line + "\n"
  }

  /**
    * Checks (by looking at the contents of JSON files) if a source of the type specified exists.
    */
  private[installer] def bladeExistsOfType(installDir: File, bladeType: String): Boolean = {

    try {
      val blades = new File(installDir, "config/blades")

      import com.fasterxml.jackson.databind.ObjectMapper
      val mapper = new ObjectMapper()

      if (blades.exists()) {
        val fileIterator = FileUtils.iterateFiles(blades, Array("json"), false)

        while (fileIterator.hasNext) {

          val currentJsonFile = fileIterator.next()

          for (fileReader <- managed(new FileReader(currentJsonFile))) {
            val jsonObject = mapper.readTree(fileReader)

            val fieldNode = jsonObject.get("blade.type")

            if (fieldNode.textValue() == bladeType) {
              return true
            }
          }
        }
      }

      // if we reach here, then we didn't find at least 1 source of the type specified.
      false
    }
    catch {
      case e: Exception =>

        // in case of any unforseen problems like JSON node does not exist, or the file does not exist, or
        // we don't have enough permissions to read the file, etc.

        false
    }
  }

  /**
   * Get the collector version currently installed.
   */
  private[collector] def getCollectorVersionFromWrapperConf(installDir: File): CollectorVersion = {
    val wrapperConfFile = new File(installDir, "config/wrapper.conf")
    val javaClasspathProp = "wrapper.java.classpath.1"
    val classpath = PropertyFile(wrapperConfFile).getOrElse(javaClasspathProp, "./20.1-SNAPSHOT/lib/*")
    val fromVersionString = classpath.split('/')(1)

    CollectorVersion(fromVersionString)
  }

  /**
   * Looked up again on each call, and assumes the context is a log4j core LoggerContext.
   */
  private def rootLogger: LoggerConfig = {
    val ctx = LogManager.getContext(false).asInstanceOf[LoggerContext]
    ctx.getConfiguration.getRootLogger
  }

  /**
   * Conversion ignores case, so "TRUE" gives Some(true), "yes" gives Some(false), and a missing
   * value gives None.
   */
  private[installer] def stringPropertyValueToBoolean (valueOpt: Option[String]): Option[Boolean] = {
    valueOpt match {
      case Some(x) => {
        // values that are not valid booleans count as false
        try {
          Some(x.toBoolean)
        }
        catch {
          case e: IllegalArgumentException => Some(false)
        }
      }
      case _ => None
    }
  }

}
