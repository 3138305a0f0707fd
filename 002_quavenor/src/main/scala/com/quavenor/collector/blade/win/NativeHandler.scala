/*
 * Wraps JNI calls for reading Windows event logs and running Active Directory searches behind a
 * Scala class that turns native sentinel results into Options and parses channel descriptions.
 * NativeHandler forwards each call to JNINativeMethods. The no-argument constructor builds a
 * JNILogger that sends native log output to WindowsLogger, and init passes that logger across to
 * native code. Ids returned by createSession are what the event-log calls and destroySession take
 * as sessionId.
 */
package com.quavenor.collector.blade.win

import com.quavenor.util.log.Logging

class NativeHandler(private val jniLogger: JNILogger) {
  /**
   * Each level goes to WindowsLogger, and isDebugEnabled reports that logger's debug setting to
   * the native side.
   */
  def this() = this(new JNILogger {
    override def info(s: String) { WindowsLogger.info(s) }
    override def error(s: String) { WindowsLogger.error(s) }
    override def debug(s: String) { WindowsLogger.debug(s) }

    override def isDebugEnabled() = WindowsLogger.logger.isDebugEnabled
  })

  def init(flags: Int) {
    JNINativeMethods.init(flags, jniLogger)
  }

  def createSession(remoteLogin: RemoteLogin): Option[Int] = {
    val sessionId = JNINativeMethods.createSession(remoteLogin)
    // Native code reports failure as a non-positive id, so 0 or -1 gives None and 3 gives Some(3).
    if (sessionId > 0) Some(sessionId) else None
  }

  def destroy() {
    JNINativeMethods.destroy()
  }

  def destroySession(sessionId: Int) {
    JNINativeMethods.destroySession(sessionId)
  }

  def getEventLog(logName: String, bookmark: String, startRecordNum: Long, count: Int, renderMessages: Boolean,
                  xmlFormat: Boolean, sidStyle: Int, sessionId: Int,
                  useBookmark: Boolean = false): Array[String] = {
    JNINativeMethods.getEventLog(logName, bookmark, startRecordNum, count, renderMessages, xmlFormat, sidStyle,
      sessionId, useBookmark)
  }

  def getAllEventLogInfo(sessionId: Int): Array[ChannelInfo] = {
    // A null array from native code becomes empty, so the caller gets zero channels rather than a
    // NullPointerException. Any malformed entry makes parse throw.
    Option(JNINativeMethods.getAllEventLogInfo(sessionId)).getOrElse(Array()).map(ChannelInfo.parse)
  }

  def getEventLogInfo(logName: String, sessionId: Int): Option[ChannelInfo] = {
    // A null string from native code means the channel is absent and gives None.
    Option(JNINativeMethods.getEventLogInfo(logName, sessionId)).map(ChannelInfo.parse)
  }

  def initializeActiveDirectorySearch(includedAttributes: String, excludedAttributes: String,
                                      excludedDistinguishedNameSuffixes: String, LDAPFilter: String): Int = {
    JNINativeMethods.initializeActiveDirectorySearch(includedAttributes, excludedAttributes,
      excludedDistinguishedNameSuffixes, LDAPFilter)
  }

  def getNextListOfActiveDirectoryObjects(isEscapingAllowed: Boolean): Array[String] = {
    JNINativeMethods.getNextListOfActiveDirectoryObjects(isEscapingAllowed)
  }

}

object WindowsLogger extends Logging

abstract class JNILogger {
  def info(s: String)

  def error(s: String)

  def debug(s: String)

  def isDebugEnabled(): Boolean
}

/* Ids are the Type values found in native channel configs */
object ChannelType extends Enumeration {
  /**
   * ChannelType(n) resolves by declaration order (Admin=0, Operational=1, Analytic=2, Debug=3), so
   * reordering these changes how parsed Type digits map. A digit above 3 throws
   * NoSuchElementException.
   */
  val Admin = Value
  val Operational = Value
  val Analytic = Value
  val Debug = Value
}

case class RemoteLogin(host: String, domain: String, username: String, password: String)

case class ChannelInfo(name: String, channelType: ChannelType.Value, enabled: Boolean, numberOfRecords: Option[Long])

object ChannelInfo {
  def parse(config: String): ChannelInfo = {
    // The whole string must match four newline-separated lines in this order. For example,
    // "Name=App\nType=1\nEnabled=true\nNumberOfRecords=<null>" becomes ChannelInfo("App",
    // Operational, true, None).
    val Pattern = "Name=([^\\n]+)\\nType=(\\d)\\nEnabled=(true|false)\\nNumberOfRecords=(\\<null\\>|\\d+)".r

    config match {
      // This case must come before the general one, because the last group also matches <null> and
      // toLong would then throw.
      case Pattern(name, channelType, enabled, "<null>") =>
        ChannelInfo(name, ChannelType(channelType.toInt), enabled.toBoolean, None)
      case Pattern(name, channelType, enabled, numberOfRecords) =>
        ChannelInfo(name, ChannelType(channelType.toInt), enabled.toBoolean, Some(numberOfRecords.toLong))
      case _ => throw new IllegalArgumentException("Can't parse as channel config: " + config)
    }
  }
}

/**
 * Bodies come from native code through JNI, and NativeHandler is the only caller shown.
 */
object JNINativeMethods {
  @native def init(flags: Int, logger: JNILogger)

  @native def createSession(remoteLogin: RemoteLogin): Int

  @native def destroy()

  @native def destroySession(sessionId: Int)

  @native def getEventLog(logName: String, bookmark: String, startRecordNum: Long, count: Int,
                          renderMessages: Boolean, xmlFormat: Boolean, sidStyle: Int, sessionId: Int,
                          useBookmark: Boolean): Array[String]

  @native def getAllEventLogInfo(sessionId: Int): Array[String]

  @native def getEventLogInfo(logName: String, sessionId: Int): String

  @native def initializeActiveDirectorySearch(includedAttributes: String, excludedAttributes: String,
                                              excludedDistinguishedNameSuffixes: String, LDAPFilter: String): Int

  @native def getNextListOfActiveDirectoryObjects(isEscapingAllowed: Boolean): Array[String]
}
