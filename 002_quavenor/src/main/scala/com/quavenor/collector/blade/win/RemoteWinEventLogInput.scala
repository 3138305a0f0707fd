/*
 * Collects Windows event logs from one remote host over a DCOM WMI session. A host name that is
 * empty or "localhost" resolves to the local machine's address. Inputs flagged noCredential ignore
 * start and stop. Once the base class calls checkConnectionAlive, a self-rescheduling task probes
 * the host every three minutes. When a probe fails, the task closes the session and cancels
 * pending queries.
 */
package com.quavenor.collector.blade.win

import java.net.{InetAddress, InetSocketAddress, Socket}
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.util.Util

class RemoteWinEventLogInput(val blade: RemoteWinEventLogBlade, val hostName: String,
                             val domain: String, val username: String, val password: String, val logNames: Set[String],
                             val includeOthers: Boolean,
                             initialLogfileRanges: Map[String, LogRangeSet]) extends WinEventLogInputBase(logNames, includeOthers, initialLogfileRanges, blade.ignoreOlderThanStartTime) {
  override val preInterruptOnStop: Boolean = true

  /**
   * If resolving the local address throws, the literal "localhost" is used.
   */
  override protected val hostAddress: String = if (!hostName.isEmpty && hostName != "localhost") {
    hostName
  } else {
    try {
      InetAddress.getLocalHost.getHostAddress
    } catch {
      case e: Exception => {
        /* Default to "localhost". */
        info(e, "failed to resolve localhost name")
        "localhost"
      }
    }
  }

  /**
   * The flag is an AtomicBoolean so a value set by the blade is seen by threads that later call
   * start or stop.
   */
  private val _noCredential = new AtomicBoolean(false)
  def noCredential: Boolean = _noCredential.get
  def noCredential_=(v: Boolean): Unit = _noCredential.set(v)

  override def start: Unit = {
    /* do not start data collection if there is no credential to connect to the remote host */
    if (!noCredential) {
      info("Start windows event collecting at %s".format(hostAddress))
      super.start
    }
  }

  override def stop: Unit = {
    /* do not stop inactive data collection if there is no credential to connect to the remote host */
    if (!noCredential) {
      info("Stop windows event collecting at %s".format(hostAddress))
      super.stop
    }
  }

  /**
   * connect runs before the session is returned, so a connection failure propagates as an
   * exception to the caller instead of yielding an unconnected session.
   */
  protected def createNewWMISession(longerTimeout: Boolean): WMISessionBase = {
    val newSession = WMISessionDCOM(hostAddress, domain, username, password, longerTimeout)
    newSession.connect
    info("Successfully connected to %s".format(hostAddress))
    newSession
  }

  override protected def checkConnectionAlive: Unit = {
    import com.quavenor.collector.blade.win.WinEventExecutor._

    // This schedules only the first probe; each later probe is scheduled by the previous
    // successful one.
    scheduledService.schedule(new HostAliveCheckTask, 3, TimeUnit.MINUTES);
  }

  def category: String = "WindowsEventLog"

  def name: String = hostName

  override def host: String = hostName

  class HostAliveCheckTask extends Runnable {
    def run(): Unit = {
      // Once the input is no longer running, the task does nothing and schedules no successor,
      // which ends the check chain.
      if (running) {
        val sock = new Socket
        try {
          // Port 135 is the RPC endpoint mapper used by DCOM; a connect that takes longer than
          // 1000 ms counts as a failure.
          sock.connect(new InetSocketAddress(InetAddress.getByName(hostAddress), 135), 1000)
          import com.quavenor.collector.blade.win.WinEventExecutor._

          scheduledService.schedule(new HostAliveCheckTask, 3, TimeUnit.MINUTES);
        } catch {
          // On failure no new check is scheduled, so probing stops after the session and every
          // pending query task are torn down.
          case e: Throwable => {
            warn("Host %s not reachable, closing session".format(hostAddress))
            if (wmiSession != null) {
              wmiSession.close
              wmiSession = null
            }

            pendingQueryTasks.foreach(_._2.cancel)
            pendingQueryTasks.clear()
          }
        } finally {
          try {
            // Errors while closing the probe socket are ignored so they cannot mask the outcome of
            // the check.
            sock.close()
          } catch {
            case e: Exception => Util.noop()
          }
        }
      }
    }
  }

}
