/*
 * Backs up an installation's config-related directories, plus any cacerts files inside the install
 * tree, into a "configback" folder, and later moves them back. backupAll wipes and recreates that
 * folder, copies each existing target while skipping wrapper.conf and log4j2.xml under config, and
 * deletes the folder if nothing landed in it. restoreAll clears each target that has a backed-up
 * copy, merges the copy back, drops the backup folder once it is empty, then calls
 * addScriptAndActionSourceFlags. Both return true; errors raised while handling a single target
 * are logged rather than rethrown.
 */
package com.quavenor.collector.installer

import java.io.File

import com.quavenor.collector.util.{CollectorFileUtils, PropertyFile}
import org.apache.commons.io.FileUtils

object CollectorUpgradeBackupHelper {
  /**
   * Relative to installDir; callers prefix each entry with installDir and the separator before
   * comparing it with a file's absolute path.
   */
  private val ignoredFiles = List(s"config${ File.separator }wrapper.conf", s"config${ File.separator }log4j2.xml")

  def backupAll(installDir: File): Boolean = {
    if (new File(installDir, "config").exists()) {
      val backupFolder = getBackupFolder(installDir)
      def backup(file: File): Unit = {
        if (file.exists()) {
          try {
            if (file.isFile) {
              // backup file if it is not ignored
              if (!ignoredFiles.map(installDir + File.separator + _).contains(file.getAbsolutePath)) {
                FileUtils.copyFileToDirectory(file, backupFolder, true)
              }
            } else {
              CollectorFileUtils.copyDirectoryToDirectory(file, backupFolder, ignoredFiles.map(installDir + File.separator + _))
            }
            InstallerHelper.info(s"Backup ${ file.getCanonicalPath } to ${ new File(backupFolder, file.getName).getCanonicalPath }")
          } catch {
            case ex: Exception =>
              InstallerHelper.error(ex, s"Failed to backup ${ file.getCanonicalPath }")
          }
        }
      }

      // Clearing first keeps leftovers from an earlier run out of this backup.
      FileUtils.deleteQuietly(backupFolder)
      FileUtils.forceMkdir(backupFolder)
      caCertsFile(installDir).foreach(backup)
      InstallerHelper.directories.map(new File(installDir, _)).foreach(backup)
      // An empty backup is removed, so a later restoreAll finds no folder and does nothing.
      if (backupFolder.listFiles().isEmpty) {
        FileUtils.deleteQuietly(backupFolder)
      }
    }
    true
  }

  def restoreAll(installDir: File): Boolean = {
    val backupFolder = getBackupFolder(installDir)
    if (backupFolder.exists()) {
      def restore(file: File): Unit = {
        try {
          // The copy is looked up by name alone, directly under the backup folder.
          val from = new File(backupFolder, file.getName)
          val toDir = file.getParentFile
          // Where a backed-up copy exists, the current file or directory is cleared, keeping
          // ignoredFiles, before the copy is merged into its parent.
          if (from.exists()) {
            CollectorFileUtils.safeClean(file, ignoredFiles.map(installDir + File.separator + _))
            CollectorFileUtils.moveToDirectoryMergingFiles(from, toDir)
            InstallerHelper.info(s"Moved back ${ from.getCanonicalPath } to ${ toDir.getCanonicalPath }")
          }
        } catch {
          case ex: Exception =>
            InstallerHelper.error(ex, s"Failed to restore ${ file.getCanonicalPath }")
        }
      }
      caCertsFile(installDir).foreach(restore)
      InstallerHelper.directories.map(new File(installDir, _)).foreach(restore)
      // The folder stays if any entry is left after the merges.
      if (backupFolder.listFiles().isEmpty) {
        FileUtils.deleteQuietly(backupFolder)
      }

      InstallerHelper.addScriptAndActionSourceFlags(installDir)
    }
    true
  }

  private def getBackupFolder(installDir: File) = new File(installDir, "configback")

  private def caCertsFile(installDir: File): List[File] = {
    val javaCommandProp = "wrapper.java.command"
    val wrapperConfFile = new File(installDir, "config/wrapper.conf")
    // A missing property gives an empty command, so the checks below fail and Nil is returned.
    val javaCommand = PropertyFile.apply(wrapperConfFile).getOrElse(javaCommandProp, "")

    // The ".exe" variant lets a Windows command given without its extension still match.
    if (new File(javaCommand).exists() || new File(s"$javaCommand.exe").exists()) {
      // The executable's grandparent is treated as the Java home, e.g. jre/bin/java gives jre.
      val home = new File(javaCommand).getParentFile.getParentFile

      def check(file: File): Option[File] = {
        if (!file.exists()) {
          InstallerHelper.warn(s"Cannot find CaCerts file at ${ file.getCanonicalPath }.")
          None
        } else {
          // Only certificate stores inside the install directory are backed up or restored.
          if (file.getCanonicalPath.startsWith(installDir.getCanonicalPath)) {
            InstallerHelper.info(s"Found CaCerts file at ${ file.getCanonicalPath }.")
            Some(file)
          } else {
            InstallerHelper.warn(s"CaCerts file ${ file.getCanonicalPath } is out of box. skip")
            None
          }
        }
      }

      List(
        // jdk8: jre/lib/security/cacerts; jdk9: lib/security/cacerts
        check(new File(home, "lib/security/cacerts")),
        // bouncy castle
        check(new File(home, "lib/security/bcfkscacerts"))
      ).flatten
    } else {
      InstallerHelper.warn(s"Cannot find java at $javaCommand.")
      Nil
    }
  }
}
