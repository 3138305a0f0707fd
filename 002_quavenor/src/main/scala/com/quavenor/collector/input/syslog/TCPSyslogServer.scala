/*
 * Accepts syslog messages over TCP. run opens the server socket and accepts connections until a
 * shutdown flag is set, applying an optional read timeout and an optional active-socket limit, and
 * starts one thread per connection. Each handler thread registers its socket in the shared
 * sessions collection and reads newline-terminated lines, passing each non-empty line as an event
 * to the inherited handlers. When reading ends it reports the session closed, removes the socket
 * and closes it. ignoreException lets each cleanup step run even when an earlier one throws.
 */
package com.quavenor.collector.input.syslog

import java.io.{BufferedReader, IOException, InputStreamReader, Reader}
import java.net.{InetAddress, ServerSocket, Socket, SocketException, SocketTimeoutException}
import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.util.Util
import com.quavenor.util.log.Logging
import org.graylog2.syslog4j.SyslogRuntimeException
import org.graylog2.syslog4j.server.SyslogServerIF
import org.graylog2.syslog4j.server.impl.AbstractSyslogServer
import org.graylog2.syslog4j.server.impl.net.tcp.TCPNetSyslogServer
import org.graylog2.syslog4j.util.SyslogUtility

/**
 * An implementation of a TCP net server
 */
class TCPSyslogServer extends TCPNetSyslogServer with Logging {
  /**
   * Cleared once the socket is created and set when accept fails on a closed socket; both the
   * accept loop and the wait loop poll it.
   */
  private val _shutdown: AtomicBoolean = new AtomicBoolean(false)

  override def createServerSocket(): ServerSocket = {
    info(s"Creating server socket using port ${syslogServerConfig.getPort} and address ${InetAddress.getByName(syslogServerConfig.getHost)}")

    super.createServerSocket()
  }

  override def run(): Unit = {
    try {
      serverSocket = createServerSocket()
      _shutdown.set(false)
    } catch {
      // Any failure while opening the socket is rethrown unchecked, so the accept loop never
      // starts.
      case se: Throwable => throw new SyslogRuntimeException(se)
    }

    AbstractSyslogServer.handleInitialize(this)

    while (!_shutdown.get) {
      try {
        var socket: Socket = serverSocket.accept
        if (tcpNetSyslogServerConfig.getTimeout > 0) {
          socket.setSoTimeout(tcpNetSyslogServerConfig.getTimeout)
        }
        if (tcpNetSyslogServerConfig.getMaxActiveSockets > 0) {
          if (sessions.size >= tcpNetSyslogServerConfig.getMaxActiveSockets) {
            // Behavior 1 rejects the connection by closing it and nulling the reference so no
            // handler starts. Behavior 0 waits in 500 ms steps until a slot frees, shutdown begins
            // or the client disconnects. Other values accept at once. E.g. with a limit of 10, 10
            // open sessions and behavior 1, the 11th socket is closed.
            if (tcpNetSyslogServerConfig.getMaxActiveSocketsBehavior == 1) {
              warn("Exceed maximum active connections, reject this one...")
              try {
                socket.close
              }
              catch {
                case ignoreAndContinue: Exception => Util.noop()
              }
              socket = null
            }
            else if (tcpNetSyslogServerConfig.getMaxActiveSocketsBehavior == 0) {
              while (!_shutdown.get && sessions.size >= tcpNetSyslogServerConfig.getMaxActiveSockets && socket.isConnected && !socket.isClosed) {
                SyslogUtility.sleep(500)
              }
            }
          }
        }
        if (socket != null) {
          val handler  = new TCPNetSyslogSocketHandler(this, socket)
          val t = new Thread(handler)
          t.start
          info(s"Start to handle connection from ${socket.getInetAddress.getHostAddress}")
        }
      }
      catch {
        case se: SocketException => {
          // Only a socket-closed message ends the loop; other socket errors are dropped and
          // accepting continues.
          if ("Socket closed" == se.getMessage) {
            _shutdown.set(true)
            shutdown
          }
        }
        case ioe: IOException =>
          info(ioe, "maybe failed to handle a connection....")
        case e: Exception => {
          warn(e, e.toString)
        }
      }
    }

    AbstractSyslogServer.handleDestroy(this)
  }

  /**
   * Inner class that runs a {@link Runnable} instance for each accepted socket connection
   */
  class TCPNetSyslogSocketHandler(server: SyslogServerIF, socket: Socket) extends Runnable with Logging {
    // Runs at construction in the accept thread, so the socket counts toward the limit before its
    // handler thread starts.
    sessions synchronized {
      sessions.addSocket(socket)
    }

    private def handleAllEvents(reader: Reader) {

      val br: BufferedReader = new BufferedReader(reader)

      var line: String = br.readLine
      // Session open is reported only when a first line arrives; a connection closed without data
      // gets no open event.
      if (line != null) {
        AbstractSyslogServer.handleSessionOpen(sessions, server, socket)
      }
      while (line != null) {
        if (!line.isEmpty) {
          val event: SyslogServerEvent = SyslogServerEvent(socket.getInetAddress, line)
          AbstractSyslogServer.handleEvent(sessions, server, socket, event)
        }
        line = br.readLine
      }
    }

    def run(): Unit = {
      var timeout: Boolean = false
      try {
        handleAllEvents(new InputStreamReader(socket.getInputStream))
      } catch {
      case ste: SocketTimeoutException => {
        // Remembered so the close notification in finally can report that the session ended by
        // read timeout.
        timeout = true
        AbstractSyslogServer.handleException(sessions, server, socket.getRemoteSocketAddress, ste)
      }
      case se: SocketException => {
        AbstractSyslogServer.handleException(sessions, server, socket.getRemoteSocketAddress, se)
      }
      case ioe: IOException => {
        AbstractSyslogServer.handleException(sessions, server, socket.getRemoteSocketAddress, ioe)
      }
      case e: Exception => {
        AbstractSyslogServer.handleException(sessions, server, socket.getRemoteSocketAddress, e)
      }
      } finally {
        // Each cleanup step is wrapped on its own, so a failing close notification still lets the
        // socket be removed and closed.
        ignoreException {
          AbstractSyslogServer.handleSessionClosed(sessions, server, socket, timeout)
        }
        ignoreException {
          sessions synchronized {
            sessions.remove(socket)
          }
        }
        ignoreException {
          socket.close
        }
      }
    }
  }

  /**
   * Runs the block and logs any Exception at info level instead of propagating it; other
   * Throwables still escape.
   */
  def ignoreException(f: => Unit) {
    try {
      f
    } catch {
      case e: Exception => {
        info(e, e.toString)
      }
    }
  }
}
