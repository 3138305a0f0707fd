/*
 * Sets or disables the account a collector service runs as by rewriting one key=value line in an
 * installed file. The Windows path edits config/wrapper.conf and the other path edits the
 * collector script, and both hand their result to setProperty. setProperty copies the file line by
 * line into a temp file, replacing only the first matching line, then copies the temp file back
 * over the original.
 */
package com.quavenor.collector.installer

import java.io.{File, FileOutputStream, PrintWriter, BufferedReader, FileReader}

import com.quavenor.util.log.Logging
import org.apache.commons.io.FileUtils

object WrapperConfHelper extends Logging {
  val NT_ACCT_PROP = "wrapper.ntservice.account"
  val RUN_AS_USER_PROP = "RUN_AS_USER"

  /**
   * Takes a username (DOMAIN\login) and sets the ntservice.account property.
   */
  def winRunAsUser(installDir: File, runAs: String): Boolean = {
    val scriptFile = new File(installDir, "config/wrapper.conf")
    val usernameOpt = if (runAs == null || runAs.trim().isEmpty()) {
      None
    } else if (!runAs.contains("\\")) {
      // A bare login is prefixed with ".\", so "svc" becomes ".\svc", while "CORP\svc" is passed
      // through unchanged.
      Some(".\\" + runAs)
    } else {
      Some(runAs)
    }
    setProperty(scriptFile, NT_ACCT_PROP, usernameOpt)
  }

  /**
   * Sets the RUN_AS_USER property in the collector script.
   */
  def nonWinRunAsUser(installDir: File, runAs: String): Boolean = {
    val scriptFile = new File(installDir, "collector")
    // Blank input or "root" in any case gives None, which comments the line out rather than naming
    // a user.
    val usernameOpt = if (runAs == null || runAs.trim().isEmpty() || runAs.trim().equalsIgnoreCase("root")) {
      None
    } else {
      Some(runAs)
    }
    setProperty(scriptFile, RUN_AS_USER_PROP, usernameOpt)
  }

  /**
   * @param file the file to examine
   * @param key the line to (un)set i.e. "wrapper.port"
   * @param valueOpt None for the line to be commented out, Some to set the value
   * @return true if successful
   */
  def setProperty(file: File, key: String, valueOpt: Option[String]): Boolean = {
    var tmpFile: File = null
    var reader: BufferedReader = null
    var writer: PrintWriter = null
    try {
      // The temp file sits beside the target, e.g. "_collector.tmp", so the original is not
      // written until every line has been copied.
      tmpFile = new File(file.getParent, "_" + file.getName + ".tmp")
      reader = new BufferedReader(new FileReader(file))
      writer = new PrintWriter(new FileOutputStream(tmpFile))

      var moreToRead = true
      var propSet = false
      while (moreToRead) {
        val line = reader.readLine()
        if (line == null) {
          moreToRead = false
        } else if (line.contains(key + "=") && !propSet) {
          val propLine = valueOpt match {
            case Some(value) ⇒ key + "=" + value
            case None ⇒ "#" + key + "="
          }
          writer.write(propLine + "\n")
          propSet = true
        } else {
          writer.write(line + "\n")
        }
      }

      writer.flush()
      writer.close()
      reader.close()

      FileUtils.copyFile(tmpFile, file)
      file.setExecutable(true)
      file.setReadable(true, false)
      file.setWritable(true)
      FileUtils.deleteQuietly(tmpFile)

      true
    } catch {
      // Errors are logged and reported as false instead of being thrown.
      case e: Exception ⇒
        if (writer != null) {
          writer.close()
        }
        if (reader != null) {
          try reader.close() catch { case _: Exception ⇒ }
        }
        if (tmpFile != null) {
          tmpFile.delete()
        }
        error(e, e.toString)
        false
    }
  }

}
