/*
 * Receives syslog datagrams on a UDP socket and passes each one to syslog4j's AbstractSyslogServer
 * handlers as a SyslogServerEvent. initialize resolves the configured host into bindAddress, which
 * run then uses to open the socket. run keeps receiving while running is true. shutdown clears
 * that flag and closes the socket, which ends a blocked receive. If the config is a
 * UDPSyslogServerConfig with splitNewlines set, each datagram is decoded as UTF-8 and yields one
 * event per line.
 */
package com.quavenor.collector.input.syslog

import java.io.IOException
import java.net.{DatagramPacket, DatagramSocket, InetAddress, SocketException, UnknownHostException}
import java.util.concurrent.atomic.AtomicBoolean

import com.netflix.config.scala.DynamicProperties
import org.graylog2.syslog4j.server.SyslogServerConfigIF
import org.graylog2.syslog4j.server.impl.AbstractSyslogServer
import com.quavenor.util.Util
import com.quavenor.util.log.Logging

import scala.util.Try

class UDPSyslogServer extends AbstractSyslogServer
with DynamicProperties
with Logging {

  /**
   * Both sizes are read once, when the server is constructed, so later changes to the dynamic
   * properties do not affect a running instance.
   */
  private val DATAGRAM_BUFFER_SIZE = dynamicIntProperty("collector.syslog.udp.datagramBufferSize", 8388608).get
  /**
   * A datagram longer than this is truncated to this many bytes by DatagramPacket, and the rest is
   * discarded.
   */
  private val READ_BUFFER_SIZE = dynamicIntProperty("collector.syslog.udp.readBufferSize", 2048).get

  var datagramSocket: DatagramSocket = null
  var bindAddress: InetAddress = null

  val running = new AtomicBoolean(false)

  /**
   * Any config type other than UDPSyslogServerConfig disables splitting.
   */
  private def shouldSplitNewlines: Boolean = {
    syslogServerConfig match {
      case c: UDPSyslogServerConfig => c.splitNewlines
      case _ => false
    }
  }

  def run() {
    try {
      datagramSocket = new DatagramSocket(syslogServerConfig.getPort, bindAddress)
      datagramSocket.setReceiveBufferSize(DATAGRAM_BUFFER_SIZE)
      val receiveBufferSize = datagramSocket.getReceiveBufferSize()
      // The OS may grant a smaller buffer than requested. This is only logged, and the server
      // still starts.
      if (receiveBufferSize < DATAGRAM_BUFFER_SIZE) {
        error(s"Could not set the buffer size for the UDP socket to the requested size $DATAGRAM_BUFFER_SIZE instead got $receiveBufferSize")
      } else {
        info(s"Datagram buffer size is $receiveBufferSize")
      }
      running.set(true)
    } catch {
      // If the socket cannot be opened, the error is reported and run returns before
      // handleInitialize, so handleDestroy is never called either.
      case e: SocketException => {
        val host = if (syslogServerConfig.getHost() == null) "*"
        else syslogServerConfig.getHost()
        error(e, s"Could not open datagram socket at $host:${syslogServerConfig.getPort}")
        AbstractSyslogServer.handleException(null, this, null, e)
        return
      }
      // Any other failure is only logged. If it happens before running is set, the loop is
      // skipped, but handleInitialize and handleDestroy still run.
      case e: Exception => warn(e, e.toString)
    }

    AbstractSyslogServer.handleInitialize(this)

    while (running.get()) {
      // A new buffer for each datagram keeps the next receive from overwriting bytes that were
      // passed to an earlier event.
      val data = new Array[Byte](READ_BUFFER_SIZE)
      val packet = new DatagramPacket(data, READ_BUFFER_SIZE)
      try {
        datagramSocket.receive(packet)

        if (packet.getLength() > 0) {
          if (shouldSplitNewlines) {
            val raw = new String(data, 0, packet.getLength(), "UTF-8")
            // "a\r\nb\n" yields "a" and "b", because split drops trailing empty strings, but
            // "a\n\nb" yields an empty middle message.
            val messages = raw.split("\\r?\\n")
            messages.foreach(message => {
              AbstractSyslogServer.handleEvent(null, this, packet, createEvent(message, packet.getAddress))
            })
          } else {
            AbstractSyslogServer.handleEvent(null, this, packet, createEvent(syslogServerConfig, data, packet.getLength(), packet.getAddress))
          }
        }
      } catch {
        case e: SocketException => {
          // Closing the socket in shutdown makes receive throw, and that exception is not
          // reported.
          if (!datagramSocket.isClosed) {
            // If getSocketAddress throws, null is passed instead.
            AbstractSyslogServer.handleException(null, this, Try(packet.getSocketAddress).getOrElse(null), e)
          }
        }
        case e: IOException => AbstractSyslogServer.handleException(null, this, Try(packet.getSocketAddress).getOrElse(null), e)
        case e: Exception => AbstractSyslogServer.handleException(null, this, Try(packet.getSocketAddress).getOrElse(null), e)
      }
    }

    AbstractSyslogServer.handleDestroy(this)
  }

  def initialize() {
    try {
      // A null host leaves bindAddress null, so the socket binds to the wildcard address.
      bindAddress = if (syslogServerConfig.getHost() != null) InetAddress.getByName(syslogServerConfig.getHost()) else null
    } catch {
      case e: UnknownHostException => throw new IllegalArgumentException("Could not bind to specified address: %s".format(syslogServerConfig.getHost()), e)
      case e: Exception => warn(e, e.toString)
    }
  }

  /**
   * The flag is cleared first so the loop stops, and the socket is closed last to unblock the
   * pending receive.
   */
  override def shutdown() {
    super.shutdown()
    running.set(false)

    if (syslogServerConfig.getShutdownWait() > 0) {
      Util.sleep(syslogServerConfig.getShutdownWait())
    }

    if (datagramSocket != null && !datagramSocket.isClosed) {
      datagramSocket.close()
    }
  }

  def createEvent(serverConfig: SyslogServerConfigIF, lineBytes: Array[Byte], lineBytesLength: Int, inetAddr: InetAddress): SyslogServerEvent = {
    return SyslogServerEvent(inetAddr, lineBytes, lineBytesLength)
  }

  def createEvent(message: String, inetAddr: InetAddress): SyslogServerEvent = {
    SyslogServerEvent(inetAddr, message)
  }
}
