/*
 * Routes Windows event log reads, channel lookups, remote sessions and Active Directory searches
 * through one shared native handler. Each delegating method first calls init, which creates the
 * handler if absent, loads the native library and hands it the event API mode from eventApiFlags,
 * then forwards its arguments. destroy clears the initialized flag, so the next call runs init
 * again on the same handler object.
 */
package com.quavenor.collector.blade.win

import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.collector.CollectorProperties
import com.quavenor.util.log.Logging

object NativeManager extends Logging {
  /**
   * Read without the lock on the fast path; it becomes true only after handler.init returns.
   */
  private[win] val initialized = new AtomicBoolean(false)
  private[win] var handler: NativeHandler = null

  /**
   * Only flag null with legacy "1" selects legacy mode (0); every other pair, e.g. flag "0" with
   * legacy "1", falls to DefaultMode (1).
   */
  def eventApiFlags: Int = {
    val apiFlag = (CollectorProperties.LocalWindowsEventCollectionFlag.get, CollectorProperties.LocalWindowsEventCollectionLegacy.get) match {
      case (null, null) =>
        info("No local event collection config flags specified")
        LegacyMode.DefaultMode
      case ("0", null) =>
        info("local.win.event.collection.flag set to 0, ignoring.")
        info("Set local.win.event.collection.legacy to 1 to force legacy API usage.")
        LegacyMode.DefaultMode
      case (null, "1") =>
        info("local.win.event.collection.legacy set to 1, forcing legacy API usage.")
        LegacyMode.LegacyMode
      case (flag, legacyFlag) =>
        info(s"Unexpected event config setting: local.win.event.collection.flag = $flag local.win.event.collection.legacy = $legacyFlag")
        LegacyMode.DefaultMode
    }

    info(s"Resulting event API flag: $apiFlag")

    apiFlag
  }

  def getEventLog(logfile: String, bookmark: String, startRecordNum: Long, count: Int, renderMessages: Boolean, xmlFormat: Boolean, sidStyle: Int, sessionId: Int, useBookmark: Boolean): Array[String] = {
    init()
    handler.getEventLog(logfile, bookmark, startRecordNum, count, renderMessages, xmlFormat, sidStyle, sessionId, useBookmark)
  }

  def getAllEventLogInfo(sessionId: Int): Array[ChannelInfo] = {
    init()
    handler.getAllEventLogInfo(sessionId)
  }

  def getEventLogInfo(logName: String, sessionId: Int): Option[ChannelInfo] = {
    init()
    handler.getEventLogInfo(logName, sessionId)
  }

  // Loads the native library and initializes the handler once, using double-checked locking.
  private def init() {
    if (!initialized.get) {
      synchronized {
        if (!initialized.get) {
          if (handler == null) {
            handler = new NativeHandler()
          }

          System.loadLibrary("SumoJNI")
          // eventApiFlags is evaluated here and again on the next line, so its info messages
          // appear twice per initialization.
          info(s"NativeManager initialized with event api flags $eventApiFlags")
          handler.init(eventApiFlags)
          // Set last, so if loading or init throws, the flag stays false and the next call
          // retries.
          initialized.set(true)
        }
      }
    }
  }

  def createSession(remoteLogin: RemoteLogin): Option[Int] = {
    init()
    handler.createSession(remoteLogin)
  }

  /**
   * Does nothing unless initialized; the handler reference is kept for reuse.
   */
  def destroy() {
    if (initialized.get) {
      handler.destroy()
      initialized.set(false)
    }
  }

  def destroySession(sessionId: Int) {
    init()
    handler.destroySession(sessionId)
  }

  def initializeActiveDirectorySearch(includedAttributes: String, excludedAttributes: String, excludedDistinguishedNameSuffixes: String, LDAPFilter: String): Int = {
    init()
    handler.initializeActiveDirectorySearch(includedAttributes, excludedAttributes, excludedDistinguishedNameSuffixes, LDAPFilter)
  }

  def getNextListOfActiveDirectoryObjects(isEscapingAllowed: Boolean): Array[String] = {
    init()
    handler.getNextListOfActiveDirectoryObjects(isEscapingAllowed)
  }
}

/**
 * These values are what handler.init receives.
 */
object LegacyMode {
  val NonLegacyMode: Int = 1
  val LegacyMode: Int = 0
  def DefaultMode: Int = NonLegacyMode
}
