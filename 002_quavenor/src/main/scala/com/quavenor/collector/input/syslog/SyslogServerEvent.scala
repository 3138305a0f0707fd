/*
 * Wraps a syslog line or datagram as a syslog4j server event and resolves the sender's host name
 * on demand. The facility is parsed from a leading angle-bracketed priority while the event is
 * being constructed. Resolved host names are cached in a concurrent map keyed by the textual IP
 * address. A cached name is resolved again when it is read after a dynamically configured timeout.
 * Loopback and wildcard sources are named after the local machine. The setters for facility, level
 * and date throw, and so does getDate.
 */
package com.quavenor.collector.input.syslog

import java.net.InetAddress
import java.util.Date

import org.graylog2.syslog4j.server.SyslogServerEventIF

import scala.collection.concurrent
import scala.jdk.CollectionConverters._
import com.netflix.config.scala.DynamicProperties
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource

object SyslogServerEvent extends DynamicProperties with TimeSource with Logging with Serializable {
  // How long a cached host name stays valid, in milliseconds
  val dnsTimeout = dynamicLongProperty("syslog.dns.cache.timeout", 1000 * 60 * 5).get

  case class HostWithResolveTime(hostName: String, resolveTime: Long)

  val hostLookupCache: concurrent.Map[String, HostWithResolveTime] = new java.util.concurrent.ConcurrentHashMap[String, HostWithResolveTime]().asScala

  def lookupHostName(sourceAddress: InetAddress): String = {
    hostLookupCache.get(sourceAddress.getHostAddress) match {
      case Some(hostWithTime) =>
        // With the default timeout of 300000 ms (five minutes), an entry read more than five
        // minutes after it was resolved triggers a fresh lookup. The old name is passed along so
        // that a change can be logged.
        if (nowIsLaterThan(hostWithTime.resolveTime + dnsTimeout))
          actualLookup(sourceAddress, Some(hostWithTime.hostName))
        else
          hostWithTime.hostName
      case None =>
        actualLookup(sourceAddress, None)
    }
  }

  private def actualLookup(sourceAddress: InetAddress, currentName: Option[String]) = {
    val result = if (isLocalAddress(sourceAddress)) {
      // Local sources are named after this machine
      try {
        InetAddress.getLocalHost.getHostName
      } catch {
        case e: Exception =>
          warn(e, "Unable to look up local host name, using host name from source address instead")
          sourceAddress.getHostName
      }

    } else {
      sourceAddress.getHostName
    }

    // Threads that miss at the same time may each resolve the address, and the last write to the
    // cache wins.
    hostLookupCache(sourceAddress.getHostAddress) = SyslogServerEvent.HostWithResolveTime(result, now())

    // The first lookup always logs, because None never equals Some.
    if (Some(result) != currentName) {
      info(s"Lookup ip ${sourceAddress.getHostAddress} to hostName $result")
    }

    result
  }

  def isLocalAddress(sourceAddress: InetAddress) = {
    sourceAddress.isAnyLocalAddress || sourceAddress.isLoopbackAddress
  }

  def apply(sourceAddress: InetAddress, message: String): SyslogServerEvent = {
    new SyslogServerEvent(sourceAddress, message, message.getBytes("UTF-8"), message.length)
  }

  /**
   * Only the first len bytes are decoded, and raw holds the UTF-8 re-encoding of that text rather
   * than the caller's array.
   */
  def apply(sourceAddress: InetAddress, raw: Array[Byte], len: Int): SyslogServerEvent = {
    val message = new String(raw, 0, len, "UTF-8")
    new SyslogServerEvent(sourceAddress, message, message.getBytes("UTF-8"), len)
  }
}

class SyslogServerEvent(var sourceAddress: InetAddress, var message: String, var raw: Array[Byte], var len: Int) extends SyslogServerEventIF with Logging {

  protected var facility: Int = -1
  protected var level: Int = -1
  private var host: String = null
  private var charSet: String = "UTF-8"

  // Runs in the constructor, so the facility is already set before any getter is called.
  parse

  protected def parse() = parsePriority

  protected def parsePriority: Unit = {
    if (message.startsWith("<")) {
      val i = message.indexOf(">")
      // For "<134>hello", i is 4, the priority is 134 and the facility is 134 >> 3 = 16. No
      // closing bracket, or more than three digits, leaves the facility at -1.
      if ((i > 4) || (i <= -1)) return
      val priorityStr = message.substring(1, i)
      try {
        val priority = Integer.parseInt(priorityStr)
        this.facility = (priority >> 3)
      } catch {
        case _: Exception => // Ignore
      }
    }
  }

  def getFacility(): Int = facility

  def getLevel(): Int = level

  def getHost(): String =
    if (host != null) {
      host
    } else {
      // The result is not stored in host, so repeated calls rely on the lookup cache.
      SyslogServerEvent.lookupHostName(sourceAddress)
    }

  def getMessage(): String = message

  /**
   * If host is discovered in {@link SyslogServerEventIF#getMessage} it
   * should return true.
   */
  def isHostStrippedFromMessage() = false

  def getRaw(): Array[Byte] = raw

  def getDate(): Date = throw new UnsupportedOperationException("date not parsed here")

  def setHost(host: String): Unit = this.host = host

  /**
   * Raw and len are rebuilt only when the text changes, and len then counts characters.
   */
  def setMessage(message: String): Unit = if (this.message != message) {
    this.message = message;
    this.raw = message.getBytes("UTF-8")
    this.len = message.length
  }

  def setFacility(facility: Int): Unit = throw new UnsupportedOperationException("why you want to set it?")

  def setDate(date: Date): Unit = throw new UnsupportedOperationException("why you want to set it?")

  def setLevel(level: Int): Unit = throw new UnsupportedOperationException("why you want to set it?")

  def getCharSet(): String = charSet

  def setCharSet(charSet: String): Unit = {
    this.charSet = charSet
  }

  def isLocalAddress = SyslogServerEvent.isLocalAddress(sourceAddress)
}
