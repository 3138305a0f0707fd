/*
 * Runs WMI queries against the local cimv2 namespace through COM and passes each result's object
 * text, after normalizeObjectText, to a caller-supplied callback. connect and close only flip the
 * shared active flag, which both query methods poll, so close stops delivery but does not
 * interrupt a call already waiting inside COM. Each query runs inside inSTA, and failures outside
 * the callback go through logErrorAndRethrowException.
 */
package com.quavenor.collector.blade.win

import java.util.concurrent.ScheduledExecutorService

import com.jacob.activeX._
import com.jacob.com._
import com.quavenor.util.log.Logging

class WMISessionCOM(scheduledService: ScheduledExecutorService) extends WMISessionBase with Logging {
  override def connect {
    active.set(true)
  }

  override def close {
    active.set(false)
  }

  /**
   * Initializes COM on the current thread in multi-threaded apartment mode, evaluates f, and
   * releases COM in finally even if f throws; the procedure syntax discards f's value.
   */
  def inSTA[T](f: => T) {
    try {
      ComThread.InitMTA(true)
      f
    } finally {
      ComThread.Release()
    }
  }

  def executeEventNotificationQuery(logNames: scala.collection.Set[String], includeOthers: Boolean,process: String => Unit) {
    inSTA[Unit] {
      var wmiObj: ActiveXComponent = null
      try {
        val query = makeEventNotificationQueryString(logNames, includeOthers)

        debug(s"Executing local notification query: $query")

        wmiObj = new ActiveXComponent(WMISessionConstants.LOCAL_WMI_DEFAULT_NAMESPACE)
        val wmiResults =
          // The flags are separate bits, so 0x10 + 0x20 gives 0x30, the same as OR-ing them.
          wmiObj.invoke("ExecNotificationQuery", new Variant(query),
            new Variant("WQL"),
            new Variant(WMISessionConstants.RETURN_IMMEDIATE + WMISessionConstants.FORWARD_ONLY)
          )
            .toDispatch

        // The flag is checked only between events, so after close the loop ends once the pending
        // NextEvent call returns.
        while (active.get()) {
          val nextEvent = Dispatch.call(wmiResults, "NextEvent")
            .toDispatch
          val objectText = Dispatch.call(nextEvent, "GetObjectText_").toString
          val normalizedObjectText = normalizeObjectText(objectText)

          // Callback failures are logged at info and skipped so one bad event does not end the
          // subscription; other failures reach the outer catch and are rethrown.
          try {
            process(normalizedObjectText)
          } catch {
            case e: Exception =>
              info(e, "Unexpected error process notification event %s".format(objectText))
          }
        }
      } catch {
        case e: Exception =>
          logErrorAndRethrowException(e, WinEventLogInputConstants.QUERY_FOR_ALL_LOG_EVENTS)
      } finally {
        // Released here, inside inSTA, so the COM object is freed before ComThread.Release runs.
        if (wmiObj != null) {
          wmiObj.safeRelease()
        }
      }
    }
  }

  def executeQuery(query: String, process: String => Unit) {
    inSTA[Unit] {
      var wmiObj: ActiveXComponent = null
      try {
        debug("Executing local query: %s".format(query))

        wmiObj = new ActiveXComponent(WMISessionConstants.LOCAL_WMI_DEFAULT_NAMESPACE)
        val wmiResults =
          wmiObj.invoke("ExecQuery", new Variant(query))
            .toDispatch

        val count = Dispatch.call(wmiResults, "Count").getInt

        debug(s"Executing local query results: $count")

        // A zero count skips enumeration; if close happens mid-loop, the remaining iterations
        // still run but the guard skips their bodies.
        if (0 < count)  {
          val enumResults = new EnumVariant(wmiResults)
          // results are only consumed while the session is active
          for (i <- 1 to count if active.get()) {
            val nextEvent = enumResults.nextElement
            val objectText = Dispatch.call(nextEvent.toDispatch, "GetObjectText_").toString
            val normalizedObjectText = normalizeObjectText(objectText)
            try {
              process(normalizedObjectText)
            } catch {
              case e: Exception =>
                info(e, "Unexpected error process query event %s".format(objectText))
            }
          }
        }
      } catch {
        case e: Exception =>
          logErrorAndRethrowException(e, query)
      } finally {
        if (wmiObj != null) {
          wmiObj.safeRelease()
        }
      }
    }
  }

  def logErrorAndRethrowException(except: Exception, query: String) {
    // A null message falls to the generic branch; either way the original exception is rethrown.
    if (except.getMessage != null && except.getMessage.contains("Can't find moniker")) {
      error("Failed to query the WMI service." +
        "  This most likely is because "+
        "the Windows Management Instrumentation service is not running."+
        "  To start the service, type 'net start winmgmt' in a command shell run as Administrator.")
    } else {
      error(except, "Unexpected failure calling WMI COM object." +
        " %s".format(query))
    }
    throw except
  }
}

object WMISessionCOM {
  def apply() = new WMISessionCOM(WinEventExecutor.scheduledService)
}
