/*
 * Upgrades the collector installation in place, and its bundled JRE when asked, and also schedules
 * upgrade checks and removes leftover folders. An upgrade enters through upgradeCollector or
 * upgradeForCollectorAndJRE, which build an UpgradeRoadMap from a downloaded manifest and hand it
 * to upgradeMain. upgradeMain runs pre-checks, backs up top-level and config files, and stages the
 * release and the JRE. It then moves staged files into the collector home, rewrites wrapper.conf
 * (and user.properties), writes restart markers, runs a health check and restarts through the
 * wrapper. Once the collector is switched to upgrading mode, a failing step calls rollback, which
 * restores the backup and starts the collector again. The upgrading flag allows one upgrade at a
 * time, and isWrapperDifferent, set during preCheck, is read later to choose the restart command.
 */
package com.quavenor.collector.upgrade

import java.io._
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{ScheduledExecutorService, TimeUnit}

import javax.xml.stream.XMLInputFactory
import javax.xml.stream.events.XMLEvent

import com.fasterxml.jackson.databind.ObjectMapper
import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.CollectorProperties.fipsEnabled
import com.quavenor.collector.LocalStateManager
import com.quavenor.collector.blade.BladeManager
import com.quavenor.collector.blade.script.{AlertBlade, ScriptBlade}
import com.quavenor.collector.canonical.UpgradeStep
import com.quavenor.collector.installer.InstallerHelper
import com.quavenor.collector.state.CollectorControl.Online
import com.quavenor.collector.state.{CollectorControl, CollectorStateMachine}
import com.quavenor.collector.util.PropertyFile
import com.quavenor.interchange.collector.v1.{OutboundCollectorProtocol, UpgradeInstructionAvro}
import com.quavenor.util.collector.MediaType.MediaType
import com.quavenor.util.log.Logging
import com.quavenor.util.collector._
import com.quavenor.util.sugar.ByteConstants._
import com.quavenor.util.version.ModuleVersion
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.{FileUtils, IOUtils}
import org.tanukisoftware.wrapper.WrapperManager

import scala.jdk.CollectionConverters._
import scala.collection.mutable
import scala.util.{Failure, Success, Try}
import scala.sys.process.Process

/**
 * Each upgrade downloads through resourceDownloader, switches collector state through
 * collectorControl, and takes folder locations and restart markers from localStateManager;
 * bladeManager is consulted only to set the script and action flags in user.properties.
 */
class UpgradeManager(
    resourceDownloader: ResourceDownloader,
    collectorControl: CollectorControl,
    localStateManager: LocalStateManager,
    outboundCollectorProtocol: OutboundCollectorProtocol,
    bladeManager: BladeManager)
  extends DynamicProperties with Logging {

  // Runs while the instance is being constructed, before collectorHomeDir below is read from the
  // same manager.
  localStateManager.init // initialize local folders

  private val encoding = "UTF-8"
  private val collectorBuild = "collectorBuild.json"
  private val javaCommandProp = "wrapper.java.command"
  private val collectorHomeDir: File = localStateManager.collectorHome
  private val wrapperConfFile = new File(collectorHomeDir, "config/wrapper.conf")
  private val userPropFile = new File(collectorHomeDir, "config/user.properties")
  /**
   * Set by compareAndSet at the start of upgradeMain and cleared in its finally block, so a second
   * concurrent upgrade is refused with UpgradingCurrentlyException.
   */
  private val upgrading = new AtomicBoolean(false)
  /**
   * Written by isWrapperDifferent during preCheck and read by registerServiceAndRestart; it keeps
   * its earlier value when checkLowPrivCompatibility compares no wrapper binary for this platform.
   */
  private var isWrapperDifferent = false
  /**
   * Matched against resource source paths to find the new wrapper binary; the JVM data model is
   * appended, so on a 64-bit JVM this is ".*wrapper-linux.*x86.*64$".
   */
  private val linuxRegex = ".*wrapper-linux.*x86.*" + System.getProperty("sun.arch.data.model") + "$"
  private val linuxAarchRegex = ".*wrapper-linux.*arm.*" + System.getProperty("sun.arch.data.model") + "$"
  /**
   * Windows variant: on a 64-bit JVM it becomes ".*wrapper.*64\\.exe.*", which also allows text
   * after ".exe".
   */
  private val winRegex = ".*wrapper.*" + System.getProperty("sun.arch.data.model") + "\\.exe.*"
  private val linuxWrapperFileName = "wrapper"
  private val winWrapperFileName = "wrapper.exe"

  /**
   * Handle of the periodic check task from scheduleUpgradeCheck; stays null when auto upgrade is
   * off.
   */
  private var checkHandle: java.util.concurrent.ScheduledFuture[_] = null

  /**
   * Once set through the override methods below, these replace the module version, the runtime
   * media and the inbox JRE searcher used by currentVersion, currentMedia and searcher.
   */
  private var overriddenCurrentVersion: Option[CollectorVersion] = None
  private var overriddenMedia: Option[MediaType] = None
  private var overriddenJRESearcher: Option[JRESearcher] = None

  /**
   * Re-evaluated on each call, so an override applied later takes effect at once; backupDir and
   * both road map builders derive from it.
   */
  private def currentVersion = overriddenCurrentVersion.getOrElse(CollectorVersion(ModuleVersion.getModuleVersion(classOf[com.quavenor.scala.collector.Collector], "collector")))
  private def currentMedia = overriddenMedia.getOrElse(MediaType.fromRuntime())
  private def searcher = overriddenJRESearcher.getOrElse(InboxJRESearcher)
  /**
   * Named "<current version>.backup" under the home, which is the suffix cleanupTemporaryFiles
   * later removes.
   */
  private def backupDir = new File(collectorHomeDir, currentVersion + ".backup")
  private def effectiveJavaCmd = localStateManager.effectiveJavaCmd
  private def isCustomizedJRE = localStateManager.isCustomizedJRE
  /**
   * None when the searcher cannot recognise a JRE at the configured java command; callers that use
   * .get rely on an enclosing Try.
   */
  private def effectiveJRE = searcher.getJREFromExecutable(new File(effectiveJavaCmd))

  def isUpgrading = upgrading.get

  /**
   * Reads both properties once, at call time, so later changes do not reschedule. The first check
   * runs after one full period, then one period after each previous run ends (fixed delay).
   */
  def scheduleUpgradeCheck(scheduledService: ScheduledExecutorService) {
    // By default the auto upgrade feature is disabled.
    val autoEnabled = dynamicBooleanProperty("upgrade.auto.enabled", false).get

    // Every hour
    val upgradeCheckFrequency = dynamicLongProperty("upgrade.check.frequency", 3600L).get
    info(s"autoEnabled is ${autoEnabled}, frequency is ${upgradeCheckFrequency}")

    if (autoEnabled) {
      checkHandle = scheduledService.scheduleWithFixedDelay(new Runnable() {
        override def run() {
          try {
            // Only an Online collector sends the request; otherwise this run is skipped and the
            // next one tries again.
            if (CollectorStateMachine.getCurrentState == Online) {
              info("sending check upgrade request......")
              outboundCollectorProtocol.checkUpgrade(currentVersion.toString)
            } else {
              info("Not online, skip this run...")
            }
          } catch {
            // Catching here keeps the task scheduled, since a ScheduledExecutorService cancels
            // later runs of a task that throws.
            case e: Exception => info(e, "failed to send the upgrade request")
          }
        }
      }, upgradeCheckFrequency, upgradeCheckFrequency, TimeUnit.SECONDS)
    }
  }

  /**
   * Builds the road map from a manifest path alone, with no JRE step, and runs the full upgrade;
   * download or parse errors become UpgradeFailException, while errors from upgradeMain propagate
   * unchanged.
   */
  def upgradeCollector(manifestPath: String): Unit = {
    Try(UpgradeRoadMap.apply(manifestPath)) match {
      case Success(roadMap) => upgradeMain(roadMap)
      case Failure(e) => throw new UpgradeFailException(s"Error happens when parsing upgrade manifest.", e)
    }
  }

  /**
   * Like upgradeCollector but starts from a server instruction, which may also request a JRE step;
   * UpgradeRoadMap.apply does the validation.
   */
  def upgradeForCollectorAndJRE(instruction: UpgradeInstructionAvro) = {
    Try(UpgradeRoadMap.apply(instruction)) match {
      case Success(roadMap) => upgradeMain(roadMap)
      case Failure(e) => throw new UpgradeFailException(s"Error happens when processing upgrade instruction.", e)
    }
  }

  /**
   * The first two patterns check only direct children of the collector home, while the third walks
   * the whole tree. The last regex must match the full file name, such as ".31.2-7" or
   * ".31.2-SNAPSHOT".
   */
  private def cleanupTemporaryFiles() {
    info("Cleanup backup folders...")
    removeFiles(f => f.isDirectory && f.getName.endsWith(".backup"))

    info("Cleanup stage folders...")
    removeFiles(f => f.isDirectory && f.getName.startsWith("stage-"))

    info("Cleanup old backup files...")
    removeFilesRecursive(collectorHomeDir,
      f => f.getName.matches("""\.\d+\.\d+-(\d+|SNAPSHOT)$"""))
  }

  /**
   * Records the working JRE's root folder in pref_jre.cfg; when effectiveJRE is None the .get
   * throws inside the Try and the failure is only logged.
   */
  private def updateUninstallJRE(): Unit = {
    Try {
      info("Update the location of uninstall JRE")
      val uninstallFile = new File(collectorHomeDir, ".install4j/pref_jre.cfg")
      FileUtils.writeStringToFile(uninstallFile, effectiveJRE.get.root.getAbsolutePath, Charset.defaultCharset())
    }.failed.foreach(warn(_, "Update the location of uninstall JRE failed. Ignore."))
  }

  /**
   * Runs only on Windows; registry errors are logged and do not stop the upgrade.
   */
  private def updateUninstallInfo(toVersion: CollectorVersion): Unit = {
    if (MediaType.isWindows) {
      Try {
        info(s"Update uninstall information to ${toVersion}")
        updateVersionInRegistry(toVersion)
      }.failed.foreach {
        warn(_, "Update information in registry failed. Ignore.")
      }
    }
  }

  /**
   * Called by upgradeMain after the health check and just before the restart, when the backup and
   * stage folders are no longer used.
   */
  def cleanupBeforeRestart(toVersion: CollectorVersion): Unit = {
    cleanupTemporaryFiles()
    updateUninstallJRE()
    updateUninstallInfo(toVersion)
  }

  /**
   * Unlike cleanupBeforeRestart, this also deletes superseded JRE folders and version folders, and
   * each step logs and swallows its own failures.
   */
  def cleanupAfterRestart() {
    cleanupTemporaryFiles()
    updateUninstallJRE()

    Try {

      // If pref_jre.cfg cannot be read, the empty fallback matches no canonical path, so no JRE is
      // spared as the uninstaller's.
      val uninstallJRERoot = Try{
        FileUtils.readFileToString(new File(collectorHomeDir, ".install4j/pref_jre.cfg"), Charset.defaultCharset())
      }

      // Candidates for deletion: every JRE found under the home except the one recorded for the
      // uninstaller.
      val allJREs = searcher.getAllJREs(collectorHomeDir).filter { jre =>
        jre.root.getCanonicalPath != uninstallJRERoot.getOrElse("")
      }

      if (allJREs.length >= 1) {
        info("Cleanup obsoleted JRE(s)...")
        val working = effectiveJRE.get.root.getCanonicalPath
        // With a customized JRE, only the most recently modified candidate survives; for folders
        // modified at t=1, t=3 and t=2 the t=3 one is kept. The list is non-empty here, so tail is
        // defined.
        if (isCustomizedJRE) {
          info("Collector is using out-of-box JRE, only keep the latest modified one.")
          allJREs.sortBy(_.root.lastModified).reverse.tail.foreach { jre =>
            info(s"Deleting ${jre.root.getCanonicalPath} ...")
            FileUtils.deleteQuietly(jre.root)
          }
        } else {
          info("Collector is using in-box JRE, keep the working one.")
          // In-box case: every candidate other than the working JRE is deleted, compared by
          // canonical path.
          allJREs.filter(_.root.getCanonicalPath != working).foreach { jre =>
            info(s"Deleting ${jre.root.getCanonicalPath} ...")
            FileUtils.deleteQuietly(jre.root)
          }
        }
      }

    }.failed.foreach(warn(_, "Cleanup outdated JRE folders failed. Ignore."))

    info("Cleanup old version specific folders...")
    // Removes folders whose name parses as a CollectorVersion, except the running one; the Try
    // guards the parse, so folders such as config are skipped.
    removeFiles(f => f.isDirectory &&
      Try(CollectorVersion(f.getName)).isSuccess &&
      CollectorVersion(f.getName) != currentVersion)

  }

  /**
   * Before collectorControl.upgrading, failures throw without rollback because the steps so far
   * only back up, stage and extract the new JRE; after it, each failing step rolls back before
   * rethrowing.
   */
  private def upgradeMain(roadMap: UpgradeRoadMap) {
    val toJREOpt = roadMap.java.map(_.to)
    val toCollector = roadMap.collector.to
    val fromCollector = roadMap.collector.from

    // compareAndSet refuses a second caller while an upgrade runs; the finally block resets the
    // flag even when a step throws.
    if (!upgrading.compareAndSet(false, true)) {
      throw new UpgradingCurrentlyException(UpgradeFailedConstantString.preCheckFailed +
        ". This collector is being upgraded now.")
    }

    try {
      // Throws UpgradedAlreadyException or UpgradeFailException before any file changes; it also
      // sets isWrapperDifferent, which the restart step reads.
      preCheck(roadMap)

      // backup
      val backupFolder = backupCurrentBuild() match {
        case Success(file) => file
        case Failure(ex) => throw new UpgradeFailException(s"Backup current collector failed.", ex)
      }
      info(s"Successfully created backup under ${backupFolder.getCanonicalPath}.")

      // download resources
      val stageDir = stageCollectorBuild(roadMap.release, roadMap.manifestContent) match {
        case Success(dir) => dir
        case Failure(ex) => throw new UpgradeFailException("Download/stage failed. (Collector)", ex)
      }
      info(s"Successfully staged collector build to ${stageDir.getCanonicalPath}.")

      // The JRE archive is staged only when the road map has a java step; a failure here, like a
      // collector staging failure, stops the upgrade before upgrading mode.
      toJREOpt.foreach { toJRE =>
        stageJREFiles(toJRE) match {
          case Success(java) =>
            info(s"Successfully staged JRE files for ${java}")
          case Failure(ex) =>
            throw new UpgradeFailException("Download/stage failed. (JRE)", ex)
        }
      }

      // From here on, any failure triggers a rollback.
      info("Taking collector to upgrading mode now. After this point, any failure will cause a rollback.")
      // From here on the collector is out of normal operation; rollback calls
      // collectorControl.start to bring it back.
      collectorControl.upgrading

      // Version-specific files go first because moveVersionSpecificFiles removes the staged
      // version folder, so the across-version move that follows sees only the remaining staged
      // files.
      moveVersionSpecificFiles(toCollector) match {
        case Success(v) => info(s"Successfully moved version specific files to ${v.getCanonicalPath}.")
        case Failure(ex) =>
          rollback()
          throw new UpgradeFailException(s"Cannot switch to new collector version.", ex)
      }

      moveAcrossVersionFiles(toCollector) match {
        case Success(nFiles) => info(s"Successfully moved ${nFiles} across version files.")
        case Failure(ex) =>
          rollback()
          throw new UpgradeFailException("Cannot switch to new collector version.", ex)
      }

      // Merge configuration files, if anything fails roll back (use backup)
      val stageDir2 = localStateManager.getStageDir(toCollector)
      val stageWrapperFile = new File(stageDir2, "config/wrapper.conf")
      val minimumUserPropVersion = CollectorVersion("19.137-1")

      // Targets at or above 19.137-1 split settings between wrapper.conf and user.properties,
      // while older targets get the single-file merge.
      if (toCollector >= minimumUserPropVersion) {
        migrateConfigFiles(stageWrapperFile, toCollector, fromCollector, toJREOpt) match {
          case Success((wrapper, user)) =>
            info(s"Successfully merged wrapper.conf with properties: ${wrapper.toMap}.")
            info(s"Successfully created user.properties with properties: ${user.toMap}.")
          case Failure(ex) =>
            rollback()
            throw new UpgradeFailException("Merge configuration files failed.", ex)
        }
      } else {
        mergeWrapperConf(stageWrapperFile, toCollector, toJREOpt) match {
          case Success(prop) => info(s"Successfully merged wrapper.conf with properties: ${prop.toMap}.")
          case Failure(ex) =>
            rollback()
            throw new UpgradeFailException("Merge configuration file config/wrapper.conf failed.", ex)
        }
      }

      // Mark success, create markers
      markForRestart(toCollector, toJREOpt) match {
        case Success(_) => info("Successfully created restart markers.")
        case Failure(ex) =>
          rollback()
          throw new UpgradeFailException("Fail to create restart markers.", ex)
      }

      // Health check
      postCheck(roadMap) match {
        case Success(_) => info("Health check completed.")
        // A health-check failure is rethrown unchanged, after rollback.
        case Failure(ex) =>
          rollback()
          throw ex
      }

      info(s"Successfully upgraded collector ${roadMap.collector.from} => ${roadMap.collector.to}")
      roadMap.java.foreach { java =>
        info(s"Successfully upgraded JRE ${java.from} => ${java.to}")
      }

      // This removes the backup folder, so rollback could no longer restore files after this
      // point.
      cleanupBeforeRestart(toCollector)

      info(s"Restart JVM after upgrade success.")

      // On Linux with a changed wrapper, run as root, this stops the JVM through the wrapper after
      // launching the script; in every other case it asks the wrapper to restart and then loops
      // until the process ends.
      registerServiceAndRestart(roadMap)

    } finally {
      this.upgrading.set(false)
    }

  }

  /**
   * Starts the command for the current platform without waiting for it, and returns None when no
   * command was given for this platform. On Windows, Runtime.exec splits the string on whitespace,
   * while Unix commands run through "/bin/sh -c" so shell syntax works.
   */
  private def execNativeCmd(winCmd: Option[String] = None, unixCmd: Option[String] = None): Option[java.lang.Process] = {
    def exec(cmd: String) = {
      info(s"Executing [${cmd}]")
      Runtime.getRuntime.exec(cmd)
    }
    def execUnix(cmd: String) = {
      info(s"Executing [${cmd}]")
      Runtime.getRuntime.exec(Array("/bin/sh", "-c", cmd))
    }
    if (MediaType.isWindows) winCmd.map(exec) else unixCmd.map(execUnix)
  }

  /**
   * Prepares a Windows command that starts safeRestart.cmd in a new console, a systemd-run command
   * that launches safeRestart.sh in its own slice, and the plain script path; the script is made
   * executable for everyone first.
   */
  private def registerServiceAndRestart(roadMap: UpgradeRoadMap) = {
    info("Start script to re-register wrapper service and restart.")

    val winCmd = "cmd.exe /c start cmd.exe /c \"" + collectorHomeDir.getAbsolutePath + "\\script\\safeRestart.cmd\""
    val unixCmdWrapperChange = "systemd-run --slice=safeRestartAcmeCollector "+ collectorHomeDir.getAbsolutePath + "/script/safeRestart.sh"
    val unixCmd = collectorHomeDir.getAbsolutePath + "/script/safeRestart.sh"
    new File(collectorHomeDir, "script/safeRestart.sh").setExecutable(true, false)
    val errorMsg =
      s"""Unable to upgrade collector. Upgrading to the specified version requires restarting the
                      | collector service, which has failed. The collector will remain running at version ${currentVersion.toString}.
                      | Run the collector restart command locally to perform the upgrade.""".stripMargin
    info("Call wrapper to restart current JVM.")
    info(s"isLinux=${MediaType.isLinux}, isAarchLinux=${MediaType.isAarchLinux}, isWrapperDifferent=${isWrapperDifferent}")
        // The systemd-run route is used only when the wrapper binary changed and "id -u" reports
        // root, so the script runs in a separate slice from the collector service.
        if (MediaType.isLinux  && isWrapperDifferent && !isLowPrivLinux) {
          info("Running safeRestart.sh with systemd-run command to restart current JVM.")
          try {
            val proc = Runtime.getRuntime.exec(Array("/bin/sh", "-c", unixCmdWrapperChange))
            // Waits up to five minutes; if the process is still running, exitValue throws, the
            // catch handles it and the upgrade stops with errorMsg.
            proc.waitFor(5, TimeUnit.MINUTES)
            val exitValue = proc.exitValue()
            // A non-zero exit from systemd-run falls back to setsid, which starts the script in a
            // new session without waiting for it.
            if (exitValue != 0) {
              val unixCmdSetSid = "setsid " + unixCmd
              info("Running safeRestart.sh with setsid command to restart current JVM")
              Runtime.getRuntime.exec(Array("/bin/sh", "-c", unixCmdSetSid))
            }
          } catch {
            case e: Exception =>
            error("Exception while running safeRestart.sh \n " + e.printStackTrace())
            throw new UpgradeFailException(errorMsg)
          }
          WrapperManager.stopAndReturn(0)
        } else {
          // On non-Linux systems the safeRestart script runs first; on Linux without a wrapper
          // change, or as a non-root user, only the wrapper restart is used.
          if (!MediaType.isLinux) {
            info("Running safeRestart")
            execNativeCmd(Some(winCmd), Some(unixCmd))
          }
          WrapperManager.restartAndReturn()
          // The restart request returns at once, so the thread waits here, logging each second,
          // until the wrapper ends this JVM.
          while (true) {
            info("Waiting for wrapper restart...")
            Thread.sleep(1000)
          }
        }
  }

  /**
   * Each check throws with the preCheckFailed prefix, and no file has been changed when one fails.
   */
  private def preCheck(roadMap: UpgradeRoadMap) {
    info("Check pre conditions before upgrading.")

    if (currentMedia == MediaType.Unknown) {
      throw new UpgradeFailException(UpgradeFailedConstantString.preCheckFailed +
        ". Can't decide current media from system properties.")
    }

    // check writable
    if (!(wrapperConfFile.exists() && wrapperConfFile.canWrite)) {
      throw new UpgradeFailException(UpgradeFailedConstantString.preCheckFailed +
        ". config/wrapper.conf is not found or is not writable.")
    }

    // Equal versions raise UpgradedAlreadyException, so callers can tell an already-current
    // collector from a failure.
    if (currentVersion == roadMap.collector.to) {
      throw new UpgradedAlreadyException(UpgradeFailedConstantString.preCheckFailed +
        s". Collector has already upgraded to ${currentVersion}.")
    }

    // check disk space
    val requiredSpace = (if (roadMap.java.isDefined) 200.megabyte else 0) + 2l * roadMap.release.size
    val freeSpace = collectorHomeDir.getFreeSpace
    // The required space is twice the release size, plus 200.megabyte when there is a JRE step; a
    // 50,000,000-byte release without JRE needs 100,000,000 free bytes on the home's file store.
    if (freeSpace < requiredSpace) {
      throw new UpgradeFailException(UpgradeFailedConstantString.preCheckFailed +
        s". Free disk space (${freeSpace}) is insufficient, need minimum of ${requiredSpace} bytes.")
    }

    // Runs last because it starts external commands, and it also records isWrapperDifferent for
    // the restart step.
    checkLowPrivCompatibility(roadMap.release)

    info("All pre conditions are checked.")
  }

  /**
   * Runs "id -u" on every call, and any output other than "0" counts as a non-root user. An
   * exception, including a null line from empty output, becomes an UpgradeFailException with the
   * preCheckFailed prefix.
   */
  private def isLowPrivLinux = {
   try {
     val process = Runtime.getRuntime.exec(
       Array("/bin/sh", "-c", "id -u"))
     val lineReader = new BufferedReader(new InputStreamReader(process.getInputStream))
     try {
       val res = lineReader.readLine().trim()
       info("isLowPrivLinux : "+ res)
       if (!res.equals("0")) true else false
     } finally {
       IOUtils.closeQuietly(lineReader)
       IOUtils.closeQuietly(process.getOutputStream)
       IOUtils.closeQuietly(process.getErrorStream)
     }
   } catch {
      case e: Exception =>
      throw new UpgradeFailException(UpgradeFailedConstantString.preCheckFailed +
        ". Could not check for privileges", e)
   }
  }

  /**
   * Compares the MD5 the manifest lists for the first resource whose source matches regex with the
   * MD5 of the installed wrapper file. A missing side gives None, so both missing counts as not
   * different. The result is also stored in the isWrapperDifferent field.
   */
  private def isWrapperDifferent(newRelease: CollectorRelease, regex: String, newFileName: String): Boolean = {
    val newWrapperMd5Opt = newRelease.resources.find { resource =>
      resource.source.matches(regex)
    }.map(res => res.md5)

    val oldWrapperMd5Opt = generateMd5(new File(collectorHomeDir, newFileName))
    isWrapperDifferent = !newWrapperMd5Opt.equals(oldWrapperMd5Opt)
    info("isWrapperDifferent: "+ isWrapperDifferent)
    isWrapperDifferent
  }

  // if install user is a user with limited privileges and the version being upgraded to requires
  // service re-install, then error
  private[upgrade] def checkLowPrivCompatibility(newRelease: CollectorRelease) {
    // A positive exit code from "net session" is taken as lacking privileges; a non-Windows host
    // gets None from execNativeCmd and counts as not low-privilege.
    def isLowPriv = {
      try {
        execNativeCmd(winCmd = Some("net session")).map { proc =>
          proc.waitFor(5, TimeUnit.MINUTES)
          proc.exitValue()
        }.exists(_ > 0)
      } catch {
        case e: Exception => throw new UpgradeFailException(UpgradeFailedConstantString.preCheckFailed +
          ". Could not check for privileges", e)
      }
    }

      // Each condition short-circuits, so the wrapper comparison runs only for the matching
      // platform, and the privilege command only when the wrapper changed.
      val winStopUpgradeCondition = MediaType.isWindows && isWrapperDifferent(newRelease, winRegex, winWrapperFileName) && isLowPriv
      val linuxStopUpgradeCondition = MediaType.isLinux && !MediaType.isAarchLinux && isWrapperDifferent(newRelease, linuxRegex, linuxWrapperFileName) && isLowPrivLinux
      val linuxAarchStopUpgradeCondition = MediaType.isLinux && MediaType.isAarchLinux && isWrapperDifferent(newRelease, linuxAarchRegex, linuxWrapperFileName) && isLowPrivLinux

    // The upgrade is refused only when the new wrapper binary differs and the current account
    // lacks the privileges checked above.
    if (winStopUpgradeCondition | linuxStopUpgradeCondition | linuxAarchStopUpgradeCondition) {
        val errorMessage = s"""Unable to upgrade collector. Upgrading to the specified version requires restarting the
                            | collector service, but the current runas account does not have permissions to perform
                            | this action. The collector will remain running at version ${currentVersion.toString}.
                            | Run the installer package for version ${newRelease.version.toString} locally to perform
                            | the upgrade.""".stripMargin
        throw new UpgradeFailException(errorMessage)
      }
  }

  // overrides the media detected at runtime
  private[upgrade] def overrideMedia(media: MediaType) = overriddenMedia = Some(media)

  // overrides the running collector version
  private[upgrade] def overrideCurrentVersion(version: CollectorVersion) = overriddenCurrentVersion = Some(version)

  // overrides the JRE searcher
  private[upgrade] def overrideJRESearcher(searcher: JRESearcher) = overriddenJRESearcher = Some(searcher)

  /**
   * Copies only regular files directly under the home and under config, so subfolders such as
   * version folders and JREs are not backed up. Any earlier backup for the same version is deleted
   * first.
   */
  private[upgrade] def backupCurrentBuild() = {
    Try {
      val configDir = new File(collectorHomeDir, "config")
      val backupConfigDir = new File(backupDir, "config")
      FileUtils.deleteQuietly(backupDir)
      collectorHomeDir.listFiles.filter(_.isFile).foreach { file =>
        FileUtils.copyFileToDirectory(file, backupDir)
      }
      configDir.listFiles.filter(_.isFile).foreach { file =>
        FileUtils.copyFileToDirectory(file, backupConfigDir)
      }
      backupDir
    }
  }

  /**
   * Returns None when the file cannot be opened or read, such as a missing file, and callers then
   * treat the resource as changed.
   */
  private def generateMd5(file: File) = {
    try {
      val inputStream = new FileInputStream(file)
      val md5 = Some(DigestUtils.md5Hex(inputStream))
      try {
        inputStream.close()
      } catch {
        case e: Exception =>
      }
      md5
    } catch {
      case e: Exception => None
    }
  }

  /**
   * For each compatible resource, decides whether to reuse the local file or download it. The
   * manifest's before and after staging commands are started without waiting. The manifest text is
   * saved as collectorBuild.json in the staged version folder, where loadReleaseInfo finds it
   * after the next upgrade.
   */
  private[upgrade] def stageCollectorBuild(newRelease: CollectorRelease, manifestContent: String) = {
    // Besides media-neutral and same-media resources, a Win64 host also accepts any .bat file
    // whatever its media.
    def isResourceCompatible(res: CollectorResource) = {
      res.media == MediaType.All || res.media == currentMedia ||
        (currentMedia == MediaType.Win64 && res.name.endsWith(".bat")) // .bat files are always taken on win64
    }

    info(s"Staging build ${newRelease.version}, current version is ${currentVersion}.")
    Try {
      // The current build's manifest, if present and readable, supplies known MD5s keyed by path,
      // which spares hashing each local file.
      val releaseInfo = loadReleaseInfo(currentVersion)
      info("Executing before staging command ...")
      execNativeCmd(winCmd = newRelease.beforeStagingWindowsCmd, unixCmd = newRelease.beforeStagingBashCmd)

      val currentFiles = releaseInfo match {
        case Some(release) => release.resources.map(res => res.getPath -> res).toMap
        case None => Map.empty[String, CollectorResource]
      }

      val stageDir = withResourcesIn(newRelease) { (res, targetFile) =>
        if (isResourceCompatible(res)) {
          // A version-specific resource is compared with its counterpart in the current version
          // folder: target "19.200-1/lib" with current 19.137-1 maps to "19.137-1/lib/<name>".
          // Other resources are compared at the same path.
          val existPath = {
            if (res.versionSpecific) {
              val existDir = res.target.replace(newRelease.version.toString, currentVersion.toString)
              existDir + "/" + res.name
            } else {
              res.getPath
            }
          }
          info(s"Processing [${res.getPath}] with local file [${existPath}] ...")
          val existFile = new File(collectorHomeDir, existPath)
          def getMD5 = currentFiles.get(existPath).map(_.md5).orElse(generateMd5(existFile))
          // The copy is tried only when the MD5 matches. A matching version-specific file is
          // copied into the stage, because its version folder gets replaced, while an unchanged
          // shared file stays in the home and is not staged. A failed copy falls back to a
          // download.
          val needDownload = !getMD5.contains(res.md5) ||
            (res.versionSpecific && Try {
              info(s"${res.name} is not changed, copying ${existFile.getCanonicalPath} => ${targetFile.getCanonicalPath}.")
              FileUtils.copyFile(existFile, targetFile)
            }.isFailure)

          if (needDownload) {
            info(s"Download resource ${res.source} => ${targetFile.getCanonicalPath}.")
            val downloadedMD5 = resourceDownloader.downloadToFile(res.source, targetFile)
            // The downloader returns the MD5 of what it wrote; a mismatch fails the staging Try,
            // and with it the upgrade, before any switch.
            if (downloadedMD5 != res.md5) throw new IOException(s"Download file ${res.name} failed, MD5 mismatch from manifest.")
          }
        }
      }

      // save manifest to file
      val collectorBuildFile = new File(stageDir, newRelease.version + "/" + collectorBuild)
      info(s"Saving manifest of version ${newRelease.version} into ${collectorBuildFile.getCanonicalPath}...")
      FileUtils.writeStringToFile(collectorBuildFile, manifestContent, encoding)

      info("Executing after staging command ...")
      execNativeCmd(winCmd = newRelease.afterStagingWindowsCmd, unixCmd = newRelease.afterStagingBashCmd)
      stageDir
    }
  }

  /**
   * Extracts the JRE archive for this media straight into the collector home, then finds it by
   * version. The downloaded cacerts is kept as cacerts.jre and replaced by the running JRE's, and
   * bcfkscacerts is copied when present; copy failures are only logged.
   */
  private[upgrade] def stageJREFiles(toJREVersion: JREVersion) = {
    // Goes two levels up from the executable, so "jre/bin/java" yields "jre/lib/security/cacerts".
    def getCacerts(java: JREInformation, name: String = "cacerts") = {
      val home = java.executable.getParentFile.getParentFile
      new File(home, s"lib/security/${name}")
    }

    Try {
      info(s"Stage JRE files for media ${currentMedia}")

      val jreDownloadPath = s"collector/Java/${toJREVersion.toString}/${currentMedia.toString}"
      info(s"Download JRE from ${jreDownloadPath}")
      resourceDownloader.downloadAndExtractTarGzToDir(jreDownloadPath, collectorHomeDir)

      // discover JRE
      val javaInfo = searcher.findJREWithVersion(collectorHomeDir, toJREVersion).getOrElse {
        throw new IOException(s"Stage JRE failed. Cannot find JRE in ${collectorHomeDir.getCanonicalPath} for JRE version ${toJREVersion}")
      }

      // copy the cacerts files of the current JRE if possible; failures are only logged
      Try {
        effectiveJRE.foreach { currentJavaInfo =>

          val current = getCacerts(currentJavaInfo)
          val downloaded = getCacerts(javaInfo)
          if (current.exists()) {
            info("Copy cacerts from current JRE.")
            FileUtils.copyFile(downloaded, new File(downloaded.getParentFile, "cacerts.jre"))
            FileUtils.copyFile(current, downloaded)
          }

          val currentBcfks = getCacerts(currentJavaInfo, "bcfkscacerts")
          val downloadedBcfks = getCacerts(javaInfo, "bcfkscacerts")
          if (currentBcfks.exists()) {
            info("Copy bcfksCacerts from current JRE.")
            FileUtils.copyFile(currentBcfks, downloadedBcfks)
          }
        }
      }.failed.foreach { e =>
        warn(e, s"Failed to copy cacerts from old JRE, manually update the client-side certification if required.")
      }

      info(s"Set executable attribute on ${javaInfo.executable.getCanonicalPath}")
      javaInfo.executable.setExecutable(true, false)
      javaInfo
    }
  }

  /**
   * Moves stage/<version> to home/<version>, replacing any existing folder of that name, then
   * removes it from the stage so moveAcrossVersionFiles does not copy it again. Returns a Failure,
   * without throwing, when the stage folder is missing.
   */
  private[upgrade] def moveVersionSpecificFiles(toVersion: CollectorVersion) = {

    info (s"Move version specific (${toVersion}) files...")

    val stageDir = localStateManager.getStageDir(toVersion)
    val fromDir = new File(stageDir, toVersion.toString)

    if (!stageDir.exists() || !stageDir.isDirectory) {
      Failure(new IOException(s"Staging dir for version ${toVersion} doesn't exist."))
    } else {
      Try {
        val toDir = new File(collectorHomeDir, toVersion.toString)
        if (toDir.exists) {
          info(s"Release dir ${toDir.getCanonicalPath} exists, delete it.")
          FileUtils.deleteQuietly(toDir)
        }

        info(s"Copy folder ${fromDir.getCanonicalPath} => ${toDir.getCanonicalPath}")
        FileUtils.copyDirectory(fromDir, toDir)

        info(s"Remove folder ${fromDir.getCanonicalPath}")
        FileUtils.deleteQuietly(fromDir)

        info(s"Move version specific files success.")
        toDir
      }
    }
  }

  /**
   * Moves each remaining staged file to the same relative path under the home and keeps going past
   * failures. The result fails with the first cause if any file failed; otherwise it reports the
   * number of listed files, including skipped ones.
   */
  private[upgrade] def moveAcrossVersionFiles(toVersion: CollectorVersion) = {


    // These names are skipped only when already present in the home; their staged copies stay in
    // the stage folder, which is why config/wrapper.conf can still be read there for the merge.
    val fileIgnoreList = Set("collector.properties", "wrapper.conf", "log4j2.xml")

    info(s"Move across version (${toVersion}) files...")

    val stageDir = localStateManager.getStageDir(toVersion)

    val filesToMove = FileUtils.listFiles(stageDir, null, true).asScala.toList
    val unReadableFile = filesToMove.filterNot(file => try file.canRead catch {
      case e: Exception =>
        false
    })

    warn(s"Unreadable files found. Files: ${unReadableFile.mkString(", ")}")

    // Prefix length to strip: for the stage "/opt/c/stg" (10 characters) the +1 drops the
    // separator, so "/opt/c/stg/lib/a.jar" becomes "lib/a.jar".
    val relativeIndex = stageDir.getCanonicalPath.length + 1

    info(s"Prepare to move ${filesToMove.size} files.")
    val failures = mutable.ListBuffer.empty[(File, Throwable)]

    filesToMove.foreach { fromFile =>
      Try(moveFromFileToVersion(toVersion, fileIgnoreList, relativeIndex, fromFile)).failed.foreach { e =>
        warn(e, s"Cannot move file ${fromFile.getCanonicalPath}")
        failures.append((fromFile, e))
      }
    }

    if (failures.nonEmpty) {
      Failure(new IOException(s"Failed to move ${failures.size} files.", failures.head._2))
    } else {
      info("Move across version files success.")
      Success(filesToMove.size)
    }
  }

  /**
   * Mirrors one staged file into the home, creating its parent folder first; the branches yield
   * Unit or Boolean, hence AnyVal. Skipped files are left in the stage.
   */
  private def moveFromFileToVersion(toVersion: CollectorVersion, fileIgnoreList: Set[String], relativeIndex: Int, fromFile: File): AnyVal = {
    val relativePath = fromFile.getCanonicalPath.substring(relativeIndex)
    val toFile = new File(collectorHomeDir, relativePath)
    val toDir = new File(toFile.getParent)
    FileUtils.forceMkdir(toDir)

    // The ignore list applies only when the target already exists, so a first-time file with one
    // of these names is still moved.
    if (toFile.exists() && fileIgnoreList.contains(fromFile.getName)) {
      info(s"Skip file ${fromFile.getName} because it's in ignore list.")
    } else if (currentVersion > toVersion && toFile.getName == "wrapper-license.conf") {
      // wrapper-license.conf is never rolled back to an older version
      info("Do not downgrade 'wrapper-license.conf'.")
    } else {
      // on windows, directly delete .exe or .dll, will make them fail to startup. Instead, rename the file first
      if (toFile.getName.endsWith(".exe") || toFile.getName.endsWith(".dll")) {
        // "a.dll" becomes "a.dll.backup"; a backup left from an earlier run is deleted first so
        // the rename can succeed.
        val oldFile = new File(toFile.getParent, toFile.getName + ".backup")
        // remove old .backup always (if it exists)
        FileUtils.deleteQuietly(oldFile)
        info(s"Rename file ${toFile.getCanonicalPath} => ${oldFile.getCanonicalPath}")
        toFile.renameTo(oldFile)
      }
      FileUtils.deleteQuietly(toFile)

      info(s"Copy file ${fromFile.getCanonicalPath} => ${toDir.getCanonicalPath}")
      FileUtils.copyFileToDirectory(fromFile, toDir)

      // Names starting with "wrapper", "collector" or "uninstall", or ending in ".sh", get the
      // execute bit for all users.
      if (toFile.getName.startsWith("wrapper") || toFile.getName.startsWith("collector") || toFile.getName.startsWith("uninstall") || toFile.getName.endsWith(".sh")) {
        toFile.setExecutable(true, false)
      }
      info(s"Remove file ${fromFile.getCanonicalPath}")
      FileUtils.deleteQuietly(fromFile)
    }
  }

  /**
   * Builds wrapper.conf from the new package's file and moves user settings into user.properties.
   * Old preserved keys that differ from the new file, and old keys the new file lacks, go to
   * user.properties; the latter are also commented out in wrapper.conf. Existing user.properties
   * entries are applied last and override both. wrapper.conf is saved first, then user.properties.
   */
  private[upgrade] def migrateConfigFiles(newWrapper: File, toVersion: CollectorVersion, fromVersion: CollectorVersion, toJREVersionOpt: Option[JREVersion]) = {
    Try {
      val preservedProps = Set("wrapper.java.initmemory", "wrapper.java.maxmemory")
      val preservedPrefixes = Set("wrapper.app.parameter", "wrapper.java.additional")

      def isPreserved(key: String) = preservedProps.contains(key) || preservedPrefixes.exists(prefix => key.startsWith(prefix))

      // current wrapper.conf
      val oldWrapperProp = PropertyFile(wrapperConfFile, encoding)

      // current user.properties
      val oldUserProp = PropertyFile(userPropFile, encoding)

      // blank slate for user.properties
      val newUserProp = new PropertyFile(encoding)

      // wrapper.conf from new installation package (with new version of classpath/lib path, remove 'commented' properties)
      val newWrapperProp = PropertyFile(newWrapper, encoding)
      // Keys commented out in the current wrapper.conf are dropped from the new one, so the
      // upgrade does not turn them back on.
      oldWrapperProp.commentedKeys.foreach(key => newWrapperProp.remove(key))

      // Classpath and native paths point to the target version folder, and the third classpath
      // entry picks the FIPS or regular provider jars by fipsEnabled.
      newWrapperProp.put("wrapper.java.classpath.1", s"./$toVersion/lib/*")
      newWrapperProp.put("wrapper.java.classpath.2", s"./$toVersion/optional-lib/bctls*")
      if (fipsEnabled) {
        newWrapperProp.put("wrapper.java.classpath.3", s"./$toVersion/optional-lib/bc-fips-*")
      } else {
        newWrapperProp.put("wrapper.java.classpath.3", s"./$toVersion/optional-lib/bcp*")
      }
      newWrapperProp.put("wrapper.java.library.path.1", s"./$toVersion/bin/native/lib")

      // java command of the upgraded JRE if there is one, otherwise keep the current one
      val javaCmd = toJREVersionOpt.map { toJREVersion =>
        info("Update wrapper.conf for JRE upgrade.")
        val toJREInfo = searcher.findJREWithVersion(collectorHomeDir, toJREVersion).getOrElse(throw new RuntimeException("Cannot find JRE to upgrade."))
        val newValue = toJREInfo.executable.getCanonicalPath
        info(s"Upgrade to new value of upgraded JRE version ${newValue}")
        newValue
      }.getOrElse{
        val oldValue = effectiveJavaCmd
        info(s"Keep using original JRE version ${oldValue}")
        oldValue
      }
      newWrapperProp.put(javaCommandProp, javaCmd)

      // select which properties to add/replace in the newer version
      oldWrapperProp.foreach { case (k, v) =>
        // With old wrapper.java.maxmemory=2048 and 1024 in the new file, user.properties gets 2048
        // while wrapper.conf keeps 1024; an old key absent from the new file is written as null
        // into wrapper.conf and copied to user.properties.
        if (isPreserved(k) && !newWrapperProp.get(k).contains(v)) {
          // preserved properties that are new or differ from the new wrapper.conf go to user.properties
          newUserProp.put(k, v)
        } else if (!newWrapperProp.contains(k)) {
          // properties missing from the new wrapper.conf are kept in user.properties
          newWrapperProp.put(k, null) // comment it out in wrapper.conf
          newUserProp.put(k, v)
        }
      }

      oldUserProp.foreach { case (k, v) => newUserProp.put(k, v) }
      // Adds the script and action source flags from the loaded blades and the version upgraded
      // from.
      addScriptAndActionSourceFlags(newUserProp, fromVersion)

      newWrapperProp.saveTo(wrapperConfFile)
      newUserProp.saveTo(userPropFile)

      (newWrapperProp, newUserProp)
    }
  }

  /**
   * A flag is set when at least one ScriptBlade or AlertBlade is loaded; InstallerHelper then
   * applies the flags together with fromVersion.
   */
  private def addScriptAndActionSourceFlags(newUserProp: PropertyFile, fromVersion: CollectorVersion) = {
    var enableScriptSource = false
    var enableActionSource = false
    bladeManager.blades.toList.foreach {
      case _: ScriptBlade => enableScriptSource = true
      case _: AlertBlade => enableActionSource = true
      case _ => // do nothing
    }
    InstallerHelper.addScriptAndActionSourceFlags(newUserProp, enableScriptSource, enableActionSource, fromVersion)
  }

  /**
   * Single-file merge for targets older than 19.137-1: the current wrapper.conf is the base and
   * the new package's values are merged into it. Unlike migrateConfigFiles, wrapper.java.command
   * is preserved unless a JRE step overrides it at the end.
   */
  private[upgrade] def mergeWrapperConf(newWrapperConfFile: File, toVersion: CollectorVersion, toJREVersionOpt: Option[JREVersion]) = {

    Try {
      info(s"Merge ${newWrapperConfFile.getCanonicalPath} into ${wrapperConfFile.getCanonicalPath}")

      val wrapperConfProps = new PropertyFile(encoding)
      wrapperConfProps.loadFrom(wrapperConfFile)

      val newWrapperConfProps = new PropertyFile(encoding)
      newWrapperConfProps.loadFrom(newWrapperConfFile)

      // keep these properties unchanged
      val preservedProps = Set(
        "wrapper.java.initmemory",
        "wrapper.java.maxmemory",
        "wrapper.java.command"
      )

      // preserve the additional params and user provided java params
      val preservedPrefixes = Set(
        "wrapper.app.parameter",
        "wrapper.java.additional"
      )

      def isPreserved(key: String) = preservedProps.contains(key) || preservedPrefixes.exists(prefix => key.startsWith(prefix))

      // For each new key, preserved keys keep their current value, differing values are replaced
      // and missing keys are added; keys only in the current file stay as they are. A current
      // maxmemory of 2048 against a new 1024 stays 2048, while a changed non-preserved key takes
      // the new value.
      def mergeTo(props: Map[String, String], propertyFile: PropertyFile): Unit = {
        props.foreach { case (key, newValue) =>
          propertyFile.get(key) match {
            case Some(orgValue) if isPreserved(key) => info(s"Key $key is preserved, keep current value $orgValue")
            case Some(orgValue) if newValue != orgValue => propertyFile.put(key, newValue); info(s"Update $key from $orgValue to $newValue")
            case Some(orgValue) => // okay if equal
            case None => propertyFile.put(key, newValue); info(s"Add new property '$key=$newValue'")
          }
        }
      }

      // properties commented out in the current wrapper.conf are left out of the merge
      wrapperConfProps.commentedKeys.foreach(key => newWrapperConfProps.remove(key))
      mergeTo(newWrapperConfProps.toMap, wrapperConfProps)

      info(s"Successfully merged ${newWrapperConfFile.getCanonicalPath} into ${wrapperConfFile.getCanonicalPath}")

      info("Update wrapper.conf for collector upgrade.")
      // Applied after the merge, so these paths override what either file held.
      wrapperConfProps.put("wrapper.java.classpath.1", s"./$toVersion/lib/*")
      wrapperConfProps.put("wrapper.java.classpath.2", s"./$toVersion/optional-lib/bctls*")
      if (fipsEnabled) {
        wrapperConfProps.put("wrapper.java.classpath.3", s"./$toVersion/optional-lib/bc-fips-*")
      } else {
        wrapperConfProps.put("wrapper.java.classpath.3", s"./$toVersion/optional-lib/bcp*")
      }
      wrapperConfProps.put("wrapper.java.library.path.1", s"./$toVersion/bin/native/lib")
      info("Successfully Update wrapper.conf for collector upgrade.")

      toJREVersionOpt.foreach { toJREVersion =>
        info("Update wrapper.conf for JRE upgrade.")
        val toJREInfo = searcher.findJREWithVersion(collectorHomeDir, toJREVersion).getOrElse(throw new RuntimeException("Cannot find JRE to upgrade."))
        wrapperConfProps.put(javaCommandProp, toJREInfo.executable.getCanonicalPath)
        info("Successfully update wrapper.conf for JRE upgrade completed.")
      }
      info(s"Save back to ${wrapperConfFile.getCanonicalPath}")
      wrapperConfProps.saveTo(wrapperConfFile)

      wrapperConfProps
    }
  }

  /**
   * Copies backed-up files back only where the contents differ, logging and skipping each failed
   * file. When that completes, the backup folder is deleted; otherwise it is kept for manual
   * recovery. The collector is started again in both cases.
   */
  private[upgrade] def rollback() = {
    Try {

      def copyBackFiles() {
        info("Copy back files.")
        val configDir = new File(collectorHomeDir, "config")
        val backupConfigDir = new File(backupDir, "config")

        backupConfigDir.listFiles.filter(_.isFile).foreach { file =>
          Try {
            val target = new File(configDir, file.getName)
            // contentEquals is false when the target is missing, so deleted files are restored as
            // well.
            if (!FileUtils.contentEquals(file, target))
              FileUtils.copyFileToDirectory(file, configDir)
          }.failed.foreach { e =>
            warn(e, s"Fail to copy back [${file.getName}].")
          }
        }

        backupDir.listFiles.filter(_.isFile).foreach { file =>
          Try {
            val target = new File(collectorHomeDir, file.getName)
            if (!FileUtils.contentEquals(file, target))
              FileUtils.copyFileToDirectory(file, collectorHomeDir)
          }.failed.foreach { e =>
            warn(e, s"Fail to copy back [${file.getName}].")
          }
        }
      }

      def removeRestartMarkers() {
        info("Cleanup restart markers.")
        localStateManager.isRestartFromUpgrade
        localStateManager.isRestartFromJreUpgrade
      }

      copyBackFiles() // config files and top-level files of the collector home
      removeRestartMarkers() // collector and JRE restart markers

    } match {
      case Success(_) =>
        info(s"collector is reverted back to ${currentVersion}.")
        FileUtils.deleteQuietly(backupDir)
      case Failure(ex) =>
        warn(ex, s"Roll-back failed. You can try manually fix it by copying back files under ${backupDir.getCanonicalPath}")
    }

    info("Bring collector online again.")
    // Runs whether or not the restore succeeded, and a start failure is only logged.
    Try(collectorControl.start).failed.foreach { e =>
      warn(e,"Fail to start the collector")
    }
  }

  /**
   * Runs each command synchronously through scala.sys.process and treats exit code 0 as success.
   */
  private def updateVersionInRegistry(toVersion: CollectorVersion): Unit = {
    def exec(args: Seq[String]): Boolean = {
      val exitCode: Int = Process(args).!
      info(s"Calling: ${args.mkString(" ")} return [$exitCode]")
      exitCode == 0
    }

    updateVersionInRegistry(new File(collectorHomeDir, ".install4j/i4jparams.conf"), exec _, toVersion)
  }

  /**
   * Takes the application id from the first start-element attribute named applicationId in the
   * file. For both the native and the WOW6432Node registry view, each of the three values is
   * written with REG ADD only when REG QUERY finds it, so absent keys are not created. Without an
   * application id nothing is written; callers pass exec to decide how commands run.
   */
  private[upgrade] def updateVersionInRegistry(file: File, exec: (Seq[String]) => Boolean, toVersion: CollectorVersion): Unit = {

    // For better user experience, update the following information in registry for windows Add/Remove program panel:
    //   - DisplayName
    //   - DisplayVersion
    //   - VersionMajor
    //
    // KEY: HKLM\SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\{APP-ID}
    // or   HKLM\SOFTWARE\WOW6432Node\Microsoft\Windows\CurrentVersion\Uninstall\{APP-ID}
    //
    // APP-ID and Windows view will vary from each installation, so first of all they should be retrieved from file
    // <collector home>\.install4j\i4jparams.conf

    // retrieve values of the properties from xml file
    val stream = new FileInputStream(file)
    try {
      val factory = XMLInputFactory.newFactory()
      // External entities are turned off, so the parser does not resolve them while reading the
      // file.
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, java.lang.Boolean.FALSE)
      val reader = factory.createXMLEventReader(stream).asScala
      // The event iterator is lazy, so find stops reading at the first match; the stream is closed
      // afterwards in finally.
      val attributes = reader.flatMap {
        case event: XMLEvent if event.isStartElement =>
          val attrs = event.asStartElement().getAttributes.asScala
          attrs.collect {
            case attr: javax.xml.stream.events.Attribute => attr.getName.getLocalPart -> attr.getValue
          }
        case _ => Iterable.empty
      }
      val appIdOpt = attributes.find(_._1 == "applicationId").map(_._2.toString)
      info(s"Found AppID: ${appIdOpt}")

      appIdOpt.foreach { appId =>
        Set("", "WOW6432Node\\\\").foreach { node =>
          Set(
            ("DisplayName", "REG_SZ", s""""Acme Collector $toVersion""""),
            ("DisplayVersion", "REG_SZ", toVersion.toString),
            ("VersionMajor", "REG_DWORD", toVersion.major.toString)
          ).foreach { value =>
            val key = s"""HKLM\\SOFTWARE\\${node}Microsoft\\Windows\\CurrentVersion\\Uninstall\\$appId"""
            val queryCmd = Seq("REG", "QUERY", key, "/v", value._1)
            // REG QUERY exits with 0 only when the value exists.
            if (exec(queryCmd)) {
              val addCmd = Seq("REG", "ADD", key, "/v", value._1, "/t", value._2, "/d", value._3, "/f")
              exec(addCmd)
            }
          }
        }
      }
    } finally {
      IOUtils.closeQuietly(stream)
    }

  }

  /**
   * Prepares the stage folder for the release version, then passes each resource and its target
   * file to fn, creating target folders as needed. Throws IOException when the stage folder cannot
   * be prepared or a resource path escapes it.
   */
  private def withResourcesIn(release: CollectorRelease)(fn: (CollectorResource, File) => Unit) = {
    val stageDirOpt = localStateManager.prepareStageDir(release.version)

    stageDirOpt match {
      case Some(dir) =>
        release.resources.foreach { res =>
          val targetDir = new File(dir, res.target)
          val targetFile = new File(targetDir, res.name)
          if (!isWithinDir(dir, targetFile)) {
            throw new IOException(s"Resource ${res.getPath} resolves outside of staging dir ${dir.getCanonicalPath}.")
          }
          if (!targetDir.exists()) {
            if (!targetDir.mkdirs()) throw new IOException(s"Failed to create dir ${targetDir.getCanonicalPath} when staging.")
          }

          fn(res, targetFile)
        }

        info(s"Collector release ${release.version} was successfully staged into ${dir.getCanonicalPath}")
        dir

      case None => throw new IOException("Failed to setup the staging directory.")
    }
  }

  /**
   * Canonical paths resolve ".." and links, and the appended separator stops a sibling such as
   * "/s/stage2" from counting as inside "/s/stage". A target of "../x" under "/s/stage" resolves
   * to "/s/x" and is rejected.
   */
  private def isWithinDir(base: File, file: File): Boolean = {
    val basePath = base.getCanonicalPath
    file.getCanonicalPath.startsWith(basePath + File.separator)
  }

  /**
   * Reads "<home>/<version>/collectorBuild.json", saved there when that version was staged; a
   * missing or unparsable file gives None, and staging then hashes local files instead.
   */
  private def loadReleaseInfo(version: CollectorVersion): Option[CollectorRelease] = {
    val versionDir = new File(collectorHomeDir, version.toString)
    val file = new File(versionDir, collectorBuild)
    if (!file.exists()) {
      info(s"Release file ${file.getCanonicalPath} does not exist!")
      return None
    }

    Try {
      val config = new ObjectMapper().readTree(new FileInputStream(file))
      CollectorRelease(config)
    } match {
      case Success(release) => Some(release)
      case Failure(ex) =>
        warn(s"Failed to load ${file.getCanonicalPath}, it is probably corrupted.")
        None
    }
  }

  /**
   * Deletes matching direct children of the collector home and logs a failure for each entry that
   * cannot be removed.
   */
  private def removeFiles(condition: File => Boolean) {
    val filter = new java.io.FileFilter {
      override def accept(file: File): Boolean = condition(file)
    }

    collectorHomeDir.listFiles(filter).foreach { f =>
      Try {
        info(s"Cleanup: ${f.getCanonicalPath}")
        FileUtils.deleteQuietly(f)
      }.failed.foreach { e =>
        warn(e, s"Cleanup ${f.getCanonicalPath} failed. Ignore.")
      }
    }
  }

  /**
   * Deletes matching entries in root, then recurses into the directories that remain; a failure
   * inside a subtree is swallowed so the walk continues.
   */
  private def removeFilesRecursive(root: File, condition: File => Boolean) {
    val filter = new java.io.FileFilter {
      override def accept(file: File): Boolean = condition(file)
    }

    root.listFiles(filter).foreach { f =>
      Try {
        info(s"Cleanup: ${f.getCanonicalPath}")
        FileUtils.deleteQuietly(f)
      }.failed.foreach { e =>
        warn(e, s"Cleanup ${f.getCanonicalPath} failed. Ignore.")
      }
    }

    val dirs = new java.io.FileFilter {
      override def accept(file: File): Boolean = file.isDirectory
    }
    root.listFiles(dirs).foreach(dir => Try(removeFilesRecursive(dir, condition)))
  }

  /**
   * Checks in turn that wrapper.conf is readable, the java command is executable, the working JRE
   * has a known version unless customized, it matches any requested JRE version, the critical path
   * keys are present, and no upgrade.fail file exists. The first failed check ends the Try as a
   * Failure.
   */
  private def postCheck(roadMap: UpgradeRoadMap): Try[Unit] = {
    info("Check healthy status after upgrading.")
    Try {

      // wrapper.conf
      if (!wrapperConfFile.exists() || !wrapperConfFile.canRead) {
        throw new UpgradeFailException("Health check failed. config/wrapper.conf is not found or is not readable.")
      }

      // JRE
      val javaFile = new File(effectiveJavaCmd)
      if (!javaFile.exists() || !javaFile.canExecute) {
        throw new UpgradeFailException(
          s"Health check failed. Working JRE is pointed to an illegal location ${javaFile.getCanonicalPath}.")
      }

      // JRE: unless a customized JRE is used, the working JRE must be found
      if (!isCustomizedJRE && !effectiveJRE.exists(_.version != JREVersion.Unknown)) {
        throw new UpgradeFailException(s"Health check failed. Cannot find working JRE ${effectiveJRE}.")
      }

      // JRE: if prompted to upgrade, the working JRE must equal to that version.
      roadMap.java.map(_.to).foreach { target =>
        // If the working JRE cannot be identified this check passes; only a known, different
        // version fails it.
        effectiveJRE.map(_.version).filter(effective => target != effective).foreach { effective =>
          throw new UpgradeFailException(
            s"Health check failed. Ask for upgrading to JRE ${target} but actually on ${effective}.")
        }
      }

      // check critical properties
      val criticalProps = List(
        "wrapper.java.classpath.1",
        "wrapper.java.classpath.2",
        "wrapper.java.library.path.1"
      )
      Try {
        val wrapperConfProps = new PropertyFile(encoding)
        wrapperConfProps.loadFrom(wrapperConfFile)
        criticalProps.foreach { key =>
          if (wrapperConfProps.get(key).isEmpty) {
            throw new UpgradeFailException(
              s"Health check failed. Critical property ${key} is not found in config/wrapper.conf.")
          }
        }
      } match {
        // Keeps the specific message for a missing key, while errors reading the file are wrapped
        // with a general one.
        case Failure(ex: UpgradeFailException) => throw ex
        case Failure(ex) => throw new UpgradeFailException("Reading config/wrapper.conf failed.", ex)
        case Success(_) => // ignore
      }

      // a file named upgrade.fail under collector home forces the check to fail
      val failureFlag = new File(collectorHomeDir, "upgrade.fail")
      if (failureFlag.exists()) {
        throw new UpgradeFailException(
          s"Health check failed. Test failure due to file ${failureFlag.getCanonicalPath}.")
      }
    }
  }

  /**
   * Writes the collector marker, and the JRE marker only when there is a JRE step; any failure
   * returns a Failure, and upgradeMain then rolls back.
   */
  private def markForRestart(toVersion: CollectorVersion, toJREVersionOpt: Option[JREVersion]) = {
    Try {
      info(s"Create collector upgrade restart marker (${toVersion}).")
      localStateManager.createUpgradeRestartMarker(toVersion)
      toJREVersionOpt.foreach { javaVersion =>
        info(s"Create JRE upgrade restart marker (${javaVersion}).")
        localStateManager.createJreUpgradeRestartMarker(javaVersion)
      }
    }
  }

  /**
   * Holds what one upgrade needs: the collector step from the running version to the release, an
   * optional JRE step, and the downloaded manifest both as raw text and parsed. The raw text is
   * saved into the stage as collectorBuild.json.
   */
  case class UpgradeRoadMap(
    collector: UpgradeStep[CollectorVersion],
    java: Option[UpgradeStep[JREVersion]],
    manifestPath: String,
    manifestContent: String,
    release: CollectorRelease) extends Logging

  /**
   * Builds road maps from a manifest path or a server instruction; both download and parse the
   * manifest before any upgrade step runs.
   */
  object UpgradeRoadMap {
    /**
     * A manifest path alone produces no JRE step.
     */
    def apply(manifestPath: String) = {
      val manifestContent = resourceDownloader.downloadToString(manifestPath)
      val release = CollectorRelease(new ObjectMapper().readTree(manifestContent))
      val collectorStep = UpgradeStep(currentVersion, release.version)
      info(s"Got upgrade instruction of collector: ${collectorStep.from} -> ${collectorStep.to}, manifest: ${manifestPath}")
      new UpgradeRoadMap(collectorStep, None, manifestPath, manifestContent, release)
    }

    def apply(instructionAvro: UpgradeInstructionAvro) = {
      // fields of the instruction may be null
      val collectorTo = instructionAvro.getLatestCollectorVersion
      val javaTo = instructionAvro.getLatestJREVersion
      val manifestPath = instructionAvro.getManifestDownloadPath
      // Collector version and manifest path are required; a null JRE version only means no JRE
      // step.
      if (collectorTo == null || manifestPath == null) {
        throw new UpgradeFailException("Illegal upgrade instruction.")
      }
      val collectorStep = UpgradeStep(currentVersion, CollectorVersion(collectorTo.toString))
      // An unparsable JRE version (Unknown) is rejected; one equal to the running JRE, or any
      // target while a customized JRE is configured, yields no JRE step instead of an error.
      val javaStepOpt = Option(javaTo).map(_.toString).map(JREVersion(_)).flatMap { targetVersion =>
        if (targetVersion == JREVersion.Unknown) {
          throw new UpgradeFailException("Illegal upgrade instruction.")
        }
        if (JREVersion.Runtime == targetVersion) {
          warn(s"JRE is already in version ${targetVersion}, no need to upgrade).")
          None
        } else if (isCustomizedJRE) {
          warn(s"The collector is running with a customized JRE in ${wrapperConfFile.getCanonicalPath}, skip the JRE upgrading.")
          None
        } else Some(UpgradeStep(JREVersion.Runtime, targetVersion))
      }
      val manifestContent = resourceDownloader.downloadToString(manifestPath.toString)
      val release = CollectorRelease(new ObjectMapper().readTree(manifestContent))
      // Rejects an instruction whose manifest describes a different build than the version it
      // names.
      if (release.version != collectorStep.to) {
        throw new UpgradeFailException(s"Release information is not for collector version ${collectorStep.to}.")
      }
      info(s"Got upgrade instruction of collector: ${collectorStep.from} -> ${collectorStep.to}, manifest: ${manifestPath}")
      javaStepOpt.foreach(java => info(s"Got upgrade instruction of JRE: ${java.from} -> ${java.to}"))
      new UpgradeRoadMap(collectorStep, javaStepOpt, manifestPath.toString, manifestContent, release)
    }
  }
}
