/*
 * Reads two counters of a Windows event log on a given host through JNA calls into the Win32 event
 * log API. Both public methods pass a callback to one private helper, which opens the log, runs
 * the callback on the handle, logs failures and closes any handle it opened. Callers read their
 * by-reference integer only after success, else return Long.MinValue.
 */
package com.quavenor.collector.blade.win

import com.quavenor.util.log.Logging
import com.sun.jna.platform.win32._
import com.sun.jna.ptr.IntByReference

object WinEventLogFile extends Logging {

  /**
   * Returns true only when the log opened and the callback returned true; any thrown error yields
   * false.
   */
  private def accessEventLogFile(logfile: String, hostAddress: String, eventLogCallback: WinNT.HANDLE => Boolean) = {
    var handle: WinNT.HANDLE = null

    // Assume failure until success
    var success = false

    try {
      // The format prefixes two backslashes, so host "srv01" becomes \\srv01.
      handle = Advapi32.INSTANCE.OpenEventLog("\\\\%s".format(hostAddress), logfile)

      if (handle != null) {
        // callback method with the passed in handle
        success = eventLogCallback.apply(handle)
      }

      // Reached both when opening returned null and when the callback failed.
      if (!success) {
        val lastError = Kernel32.INSTANCE.GetLastError
        info("Failed to access event log with error code = " + lastError + ".")
      }
    } catch {
      case ncdfe: NoClassDefFoundError => {
        error("Failed to access event log file for " + logfile + "@" + hostAddress + ".  Falling to backup approach...")
      }

      case usle: UnsatisfiedLinkError => {
        error("Failed to access event log file for " + logfile + "@" + hostAddress + ".  Falling to backup approach...")
      }

      // Only this branch also logs the exception itself.
      case ex: Throwable => {
        error("Failed to access event log file for " + logfile + "@" + hostAddress + ".  Falling to backup approach...")
        error(ex, ex.toString)
      }
    } finally {
      if (handle != null) {
        // A failed close is logged but does not change the returned result.
        if (!Advapi32.INSTANCE.CloseEventLog(handle)) {
          error("Failed to close event log for " + logfile + "@" + hostAddress)
        }
      }
    }
    success
  }

  def tryFastGetNumberOfRecords(logfile: String, hostAddress: String): Long = {
    // Long.MinValue marks failure, so a real count of zero stays distinguishable.
    var numberOfRecords = Long.MinValue
    val numberOfRecordsRefInt = new IntByReference
    if (accessEventLogFile(logfile, hostAddress, { handle =>
      Advapi32.INSTANCE.GetNumberOfEventLogRecords(handle, numberOfRecordsRefInt)
    })) {
      // The native value is an Int, widened here to Long.
      numberOfRecords = numberOfRecordsRefInt.getValue
      info("Retrieved number of records " + numberOfRecords + " for " + logfile + "@" + hostAddress)
    }
    numberOfRecords
  }

  def tryFastGetOldestRecordNumber(logfile: String, hostAddress: String): Long = {
    // Stays Long.MinValue unless the oldest-record call succeeds.
    var oldestRecordNumber = Long.MinValue
    val oldestRecordNumberRefInt = new IntByReference
    if (accessEventLogFile(logfile, hostAddress, { handle =>
      Advapi32.INSTANCE.GetOldestEventLogRecord(handle, oldestRecordNumberRefInt)
    })) {
      oldestRecordNumber = oldestRecordNumberRefInt.getValue
      info("Retrieved oldest RN of " + oldestRecordNumber + " for " + logfile + "@" + hostAddress)
    }
    oldestRecordNumber
  }

}
