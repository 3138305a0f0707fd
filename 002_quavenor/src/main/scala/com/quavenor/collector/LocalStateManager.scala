/*
 * Sets up and maintains the collector's on-disk layout under a home directory, and reports facts
 * about the host it runs on. init creates the config, credentials, cache, data, alerts and blade
 * subdirectories and stores them in the mutable fields. clear and prepareStageDir call
 * ensureInitialized first, but cleanOldAlerts reads alertsDir directly and needs init to have run.
 * Marker files in the home directory carry a version across a restart: they are written before the
 * restart and read then deleted afterwards. The class also resolves the configured java command
 * from the wrapper and user property files and checks whether it lies inside the home tree.
 */
package com.quavenor.collector

import java.io.File
import java.nio.charset.Charset

import com.quavenor.collector.util.PropertyFile
import com.quavenor.scala.collector.Collector
import com.quavenor.util.collector.{CollectorVersion, JREVersion, MediaType}
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource
import com.quavenor.util.version.ModuleVersion
import nu.redpois0n.oslib.OperatingSystem
import org.apache.commons.io.FileUtils
import org.tanukisoftware.wrapper.WrapperManager

import scala.util.Try

class LocalStateManager(val collectorHome: File = new File(System.getProperty("user.dir")),
                        val currentVersion: CollectorVersion = CollectorVersion(ModuleVersion.getModuleVersion(classOf[Collector], "collector"))) extends TimeSource with Logging {
  /**
   * These directory fields stay null until init assigns them.
   */
  var collectorConfigDir: File = _
  var collectorCacheDir: File = _
  var collectorMetricsCacheDir: File = _
  var collectorSinkCacheDir: File = _
  var collectorDataDir: File = _
  var localConfigurationStore: File = _
  var localBladeRepository: File = _
  var credentialsDir: File = _
  var preRegistrationDir: File = _
  var alertsDir: File = _
  val osName = System.getProperty("os.name")
  val osVersion = System.getProperty("os.version")
  val osArch = System.getProperty("os.arch")
  /**
   * Evaluated once at construction. If the OS library throws, the error is logged and the
   * description falls back to an empty string.
   */
  val osDescription: String = try {
    val desc = OperatingSystem.getOperatingSystem().getDisplayString()
    info(s"Operating system description on the collector start: $desc")
    desc
  } catch {
    case exc: Exception =>
      info(exc, "Failed to get osDescription")
      ""
  }
  val jreVersion: JREVersion = JREVersion(System.getProperty("java.version"))

  def fipsEnabled: Boolean = CollectorProperties.fipsEnabled

  /**
   * Both property files are re-read on every call, and a key in user.properties overrides
   * wrapper.conf. On Windows a missing ".exe" is appended, so "jre/bin/java" becomes
   * "jre/bin/java.exe". Any failure returns "" with a warning.
   */
  def effectiveJavaCmd: String = Try {
    // always read current config on system
    val encoding = "UTF-8"
    val javaCommandProp = "wrapper.java.command"
    val wrapperProp = PropertyFile(wrapperConfFile, encoding)
    val userProp = PropertyFile(userPropFile, encoding)
    val value = userProp.getOrElse(javaCommandProp, wrapperProp.getOrElse(javaCommandProp, ""))
    if(MediaType.isWindows && !value.endsWith(".exe")) {
      value + ".exe"
    } else {
      value
    }
  }.getOrElse{
    warn("Fail to read local configure file(s)")
    ""
  }

  /**
   * Returns true when the java command is not the home directory or anything below it. A missing
   * command file, a missing home, or an exception all count as customized.
   */
  def isCustomizedJRE: Boolean = {
    // true when the file is the directory itself or lies somewhere below it
    def isInTree(dir: File, file: File): Boolean = {
      try {
        if ((file == null) || !file.exists()) {
          false

        }
        else if ((dir == null) || !dir.exists()) {
          false
        }
        else {
          val d = dir.getCanonicalFile
          val f = file.getCanonicalFile
          if (f.equals(d)) {
            true
          }
          else {
            val p = f.getParentFile
            isInTree(d, p)
          }
        }
      }
      catch {
        case ex: Exception => {
          warn(ex, "Cannot read java location, assume it's customized")
          false
        }
      }
    }

    !isInTree(collectorHome, new File(effectiveJavaCmd))
  }

  val wrapperConfFile = new File(collectorHome, "config/wrapper.conf")

  val userPropFile = new File(collectorHome, "config/user.properties")

  /**
   * The wrapper configuration counts as non-configurable when wrapper.conf is absent or cannot be
   * written.
   */
  def isNonConfigurable = !wrapperConfFile.exists || !wrapperConfFile.canWrite

  /**
   * True when the JVM was not started under the Tanuki native wrapper.
   */
  def isWrapperDisabled: Boolean = !WrapperManager.isControlledByNativeWrapper()

  /**
   * Set only at the very end of init, so if init throws partway, the next ensureInitialized runs
   * init again.
   */
  private var initialized = false

  /**
   * mkdir creates one level only, so config must exist before creds, prc and blades are created
   * beneath it. Directories that already exist are reused, so repeated calls are harmless. Throws
   * IllegalStateException if the home is missing or any directory cannot be created.
   */
  def init: Unit = {
    if (!collectorHome.exists) {
      throw new IllegalStateException(s"Collector home '$collectorHome' does not exist")
    }
    collectorConfigDir = new File(collectorHome, "config")
    if (!collectorConfigDir.exists && !collectorConfigDir.mkdir()) {
      throw new IllegalStateException("Could not create config directory")
    }
    credentialsDir = new File(collectorConfigDir, "creds")
    if (!credentialsDir.exists && !credentialsDir.mkdir()) {
      throw new IllegalStateException("Could not create credentials directory")
    }
    preRegistrationDir = new File(collectorConfigDir, "prc")
    if (!preRegistrationDir.exists && !preRegistrationDir.mkdir()) {
      throw new IllegalStateException("Could not create pre-registration credentials directory")
    }
    collectorCacheDir = new File(collectorHome, "cache")
    if (!collectorCacheDir.exists && !collectorCacheDir.mkdir()) {
      throw new IllegalStateException("Could not create cache directory")
    }
    collectorMetricsCacheDir = new File(collectorHome, "metrics-cache")
    if (!collectorMetricsCacheDir.exists && !collectorMetricsCacheDir.mkdir()) {
      throw new IllegalStateException("Could not create  metricscache directory")
    }
    collectorSinkCacheDir = new File(collectorHome, "sink-cache")
    if (!collectorSinkCacheDir.exists && !collectorSinkCacheDir.mkdir()) {
      throw new IllegalStateException("Could not create sinkcache directory")
    }
    collectorDataDir = new File(collectorHome, "data")
    if (!collectorDataDir.exists && !collectorDataDir.mkdir()) {
      throw new IllegalStateException("Could not create data directory")
    }
    alertsDir = new File(collectorHome, "alerts")
    if (!alertsDir.exists && !alertsDir.mkdir()) {
      throw new IllegalStateException("Could not create alerts directory")
    }
    // Only the path is set here; the properties file itself is not created.
    localConfigurationStore = new File(collectorConfigDir, "collector.properties")
    localBladeRepository = new File(collectorConfigDir, "blades")
    if (!localBladeRepository.exists && !localBladeRepository.mkdir()) {
      throw new IllegalStateException("Could not create local blade repository '%s'".format(localBladeRepository))
    }
    initialized = true
  }

  /**
   * Each directory is emptied in its own try, so one failure is logged and the rest are still
   * cleaned. The directories themselves remain, and files directly in config, such as
   * collector.properties, are not touched.
   */
  def clear(reason: String) = {
    warn(s"Initializing internal configuration directories. Reason: $reason")
    ensureInitialized
    try {
      FileUtils.cleanDirectory(credentialsDir)
    } catch {
      case e: Exception => warn(e, "Failed to clean cred dir")
    }
    try {
      FileUtils.cleanDirectory(preRegistrationDir)
    } catch {
      case e: Exception => warn(e, "Failed to clean prc dir")
    }
    try {
      FileUtils.cleanDirectory(collectorCacheDir)
    } catch {
      case e: Exception => warn(e, "Failed to clean cache dir")
    }
    try {
      FileUtils.cleanDirectory(collectorMetricsCacheDir)
    } catch {
      case e: Exception => warn(e, "Failed to clean metrics cache dir")
    }
    try {
      FileUtils.cleanDirectory(collectorSinkCacheDir)
    } catch {
      case e: Exception => warn(e, "Failed to clean sink cache dir")
    }
    try {
      FileUtils.cleanDirectory(collectorDataDir)
    } catch {
      case e: Exception => warn(e, "Failed to clean data dir")
    }
    try {
      FileUtils.cleanDirectory(localBladeRepository)
    } catch {
      case e: Exception => warn(e, "Failed to clean blades dir")
    }
    try {
      FileUtils.cleanDirectory(alertsDir)
    } catch {
      case e: Exception => warn(e, "Failed to clean alerts dir")
    }
  }

  /**
   * Returns an empty staging directory for the version: an existing one is emptied and a missing
   * one is created. Returns None if either step fails.
   */
  def prepareStageDir(version: CollectorVersion): Option[File] = {
    ensureInitialized
    val stageDir = getStageDir(version)
    if (stageDir.exists) {
      try {
        FileUtils.cleanDirectory(stageDir)
      } catch {
        case e: Exception =>
          warn(e, "Failed to clean the staging directory...")
          return None
      }
    } else if (!stageDir.mkdir()) {
      warn("Failed to create the staging dir.")
      return None
    }

    Some(stageDir)
  }

  private def ensureInitialized: Unit = {
    if (!initialized) init
  }

  /**
   * A version whose toString is 1.2.3 maps to collectorHome/stage-1.2.3.
   */
  def getStageDir(version: CollectorVersion): File = {
    new File(collectorHome, "stage-%s".format(version.toString))
  }

  /**
   * The version text is written in the platform default charset, and isRestartFromUpgrade reads it
   * back with the same charset.
   */
  def createUpgradeRestartMarker(version: CollectorVersion) = {
    FileUtils.writeStringToFile(getUpgradeMarkerFile, version.toString, Charset.defaultCharset())
  }

  def createJreUpgradeRestartMarker(jreVersion: JREVersion): Unit = {
    FileUtils.writeStringToFile(getJreUpgradeMarkerFile, jreVersion.toString, Charset.defaultCharset())
  }

  /**
   * Reading the marker also deletes it, so only the first call after the restart returns Some.
   */
  def isRestartFromUpgrade: Option[CollectorVersion] = {
    val upgradeMarker = getUpgradeMarkerFile
    if (upgradeMarker.exists()) {
      val version = CollectorVersion(FileUtils.readFileToString(upgradeMarker, Charset.defaultCharset()))
      FileUtils.deleteQuietly(upgradeMarker)
      Some(version)
    } else {
      None
    }
  }

  /**
   * Same one-shot pattern as isRestartFromUpgrade, but the JRE version comes back as the raw file
   * text without parsing.
   */
  def isRestartFromJreUpgrade: Option[String] = {
    val jreUpgradeMarker = getJreUpgradeMarkerFile
    if (jreUpgradeMarker.exists()) {
      val jreVersion = FileUtils.readFileToString(jreUpgradeMarker, Charset.defaultCharset())
      FileUtils.deleteQuietly(jreUpgradeMarker)
      Some(jreVersion)
    } else {
      None
    }
  }

  private def getUpgradeMarkerFile = {
    new File(collectorHome, ".upgradeMarker")
  }

  private def getJreUpgradeMarkerFile = {
    new File(collectorHome, ".JREupgradeMarker")
  }

  /**
   * Deletes regular files in alertsDir modified before now minus the TTL; subdirectories are left
   * alone. For example, with now = 10000000 and ttl = 3600000 the cutoff is 6400000, so a file
   * modified at 6000000 is deleted.
   */
  def cleanOldAlerts(ttlInMilli: Long) = {
    if (alertsDir.exists()) {
      val cutOff = now() - ttlInMilli
      alertsDir
        .listFiles()
        .filter {
          file =>
            file.isFile &&
            file.lastModified < cutOff
        }
        .foreach {
          file =>
            info(s"Deleting old alert file ${file.getName}")
            file.delete()
        }
    }
  }
}
