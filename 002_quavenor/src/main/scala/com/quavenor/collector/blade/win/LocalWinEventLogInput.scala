/*
 * Defines the event-log input bound to localhost. Each new WMI session is a COM session, stored in
 * the inherited wmiSession and connected at once; the longerTimeout flag is ignored. Stopping and
 * connection checks do nothing here.
 */
package com.quavenor.collector.blade.win

import com.quavenor.collector.blade.Blade

class LocalWinEventLogInput(
    val blade: Blade, val logNames: Set[String],
    val includeOthers: Boolean, val initialLogfileRanges: Map[String, LogRangeSet])
  extends WinEventLogInputBase(logNames, includeOthers, initialLogfileRanges) {

  override protected val hostAddress = "localhost"

  override def stopImpl {
  }

  protected def createNewWMISession(longerTimeout: Boolean): WMISessionBase = {
    wmiSession = WMISessionCOM()
    wmiSession.connect
    wmiSession
  }

  override protected def checkConnectionAlive {
    // no-op
  }

  def name = "localWinEvent"
  def category = "LocalWindowsEventLog"
}
