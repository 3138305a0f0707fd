/*
 * Opens a j-interop DCOM session to a remote Windows host, binds it to the WMI services dispatch,
 * and runs WQL queries whose results are turned into normalized object text and passed one at a
 * time to a callback. connect picks the socket timeout, and makeSession runs the build under a
 * watchdog that interrupts the calling thread if it takes longer than connectionTimeout. session
 * and wbemServices are shared mutable state: null means not connected, closeSession resets both,
 * and executeQuery reconnects when they are null. The inherited active flag keeps the result loops
 * running, and close clears it.
 */
package com.quavenor.collector.blade.win

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{TimeUnit, ScheduledExecutorService}
import com.quavenor.collector.CollectorProperties

import com.quavenor.collector.blade.win.ExceptionUtil.addInnerDetail
import com.quavenor.collector.blade.win.WMIErrorTranslator.WMISpecificException
import com.quavenor.collector.blade.win.WMISessionConstants._
import com.quavenor.util.log.Logging
import com.quavenor.util.retry.Retry
import org.jinterop.dcom.common.JISystem
import org.jinterop.dcom.core._
import org.jinterop.dcom.impls.JIObjectFactory
import org.jinterop.dcom.impls.automation.{JIAutomationException, IJIEnumVariant, IJIDispatch}

object WMISessionDCOM {
  /**
   * Every instance built here shares the one scheduled service from WinEventExecutor, so watchdog
   * tasks outlive individual connections.
   */
  def apply(hostname: String, domain: String, username: String, password: String, longerTimeout: Boolean = false) = {
    new WMISessionDCOM(hostname, domain, username, password, longerTimeout, WinEventExecutor.scheduledService)
  }
}

/**
 * Result of makeSessionInternal, which connect unpacks into the two fields.
 */
case class SessionAndDispatch(session: JISession, wbemServices: IJIDispatch)

/**
 * Manages a remote Windows interaction with a Windows box via DCOM, via the org.jinterop APIs. The independent sessions
 * are managed by an external scheduler, which persists across individual connections.
 */
class WMISessionDCOM(hostname: String, domain: String, username: String, password: String, longerTimeout: Boolean = false,
                     scheduledService: ScheduledExecutorService) extends WMISessionBase with Logging {
  
  /**
   * Read once at construction. connectionTimeout bounds the whole connect attempt through the
   * watchdog, while the other two become the session's socket timeout.
   */
  val connectionTimeout = CollectorProperties.WMISessionConnectionTimeoutMillis.get
  val querySessionTimeout = CollectorProperties.WMISessionQueryTimeoutMillis.get
  val notificationSessionTimeout = CollectorProperties.WMINotificationSessionTimeoutMillis.get

  protected var session: JISession = null
  protected var wbemServices: IJIDispatch = null

  def connect = {
    info("Opening WMI Session to %s".format(hostname))
    
    // NB: "Registeration" is the library's own spelling of this method name
    JISystem.setAutoRegisteration(true)
    
    // Notification sessions spend their time in blocking NextEvent calls, so they take the
    // separate notification timeout as their socket timeout.
    val timeout = {
      if (longerTimeout) {
        notificationSessionTimeout
      } else {
        querySessionTimeout
      }
    }

    // If makeSession throws, both fields keep their previous values.
    val conResult = makeSession(timeout)
    session = conResult.session
    wbemServices = conResult.wbemServices
  }

  /**
   * Unlike closeSession, close also clears active, which ends the event and query loops and turns
   * later executeQuery attempts into no-ops.
   */
  def close = {
    if (session != null) {
      closeSession()
    }
    active.set(false)
  }

  private[win] def closeSession() = {
    if (session != null) {
      info("Closing WMI Session to %s".format(hostname))
      
      safeDestroySession(session)

      session = null
      wbemServices = null
    }
  }

  /**
   * Watchdog run once after connectionTimeout. It is never cancelled, so after a finished attempt
   * it still runs, sees sessionHandled set, and does nothing.
   */
  private class ConnectionCheckTask(connectingThread: Thread, sessionHandled: AtomicBoolean) extends Runnable {
    override def run(): Unit = {
      if (!sessionHandled.get()) {
        info("Connection timeout when connecting to %s".format(hostname))
        connectingThread.interrupt()
      }
    }
  }

  /**
   * Must be called on the thread that should be interrupted, since the watchdog captures
   * Thread.currentThread() here.
   */
  def makeSession(timeout: Long) = {
    val sessionHandled = new AtomicBoolean(false)
    scheduledService.schedule(new ConnectionCheckTask(Thread.currentThread(), sessionHandled), connectionTimeout, TimeUnit.MILLISECONDS)
    makeSessionInternal(sessionHandled, timeout)
  }

  /**
    * Creates a remote session and dispatch, which are returned as a SessionAndDispatch. Note that session and dispatch
    * are tightly coupled, with the dispatch being a proxy for the session.
    */
  def makeSessionInternal(sessionHandled: AtomicBoolean, socketTimeout: Long) = {
    // Kept outside the try so the catch can destroy a partly built session.
    var sess: JISession = null
    try {
      sess = JISession.createSession(domain, username, password)
      sess.useSessionSecurity(true)
      sess.setGlobalSocketTimeout(socketTimeout.toInt)

      val wbemLocatorComObj = new JIComServer(JIProgId.valueOf(WBEM_SCRIPTING_LOCATOR), hostname, sess)

      debug(s"makeSession successfully created remote Com Server on ${hostname}")

      // NB: This is the IDispatch interface ID on MS Windows
      val wbemLocator = JIObjectFactory.narrowObject(wbemLocatorComObj.createInstance().queryInterface("00020400-0000-0000-c000-000000000046")).asInstanceOf[IJIDispatch]

      // Only host and namespace are given, with security flags 0. Credentials are left optional,
      // so authentication comes from the session itself.
      val results = wbemLocator.callMethodA("ConnectServer",
        Array(
          new JIString(hostname), // server
          new JIString(WMI_DEFAULT_NAMESPACE), // namespace
          JIVariant.OPTIONAL_PARAM(), // user
          JIVariant.OPTIONAL_PARAM(), // password
          JIVariant.OPTIONAL_PARAM(), // locale
          JIVariant.OPTIONAL_PARAM(), // authority
          Integer.valueOf(0), // security flags
          JIVariant.OPTIONAL_PARAM() // context
        ))

      debug(s"makeSession successfully called ConnectServer on ${hostname}")

      // The first returned value is the services object that all later queries are sent to.
      val wbemServ = JIObjectFactory.narrowObject(results(0).getObjectAsComObject).asInstanceOf[IJIDispatch]

      // Marks the attempt as handled before returning, so a late watchdog run will not interrupt
      // this thread.
      sessionHandled.set(true)
      active.set(true)

      SessionAndDispatch(sess, wbemServ)
    } catch {
      case e: Exception => {
        // Also marked on failure, so the watchdog cannot interrupt the thread after the exception
        // has left this method.
        sessionHandled.set(true)
        safeDestroySession(sess)
        throw e
      }
    }
  }

  /**
   * Loops until active is cleared or a COM call fails. Any such failure is logged and closes the
   * session rather than being rethrown.
   */
  override def executeEventNotificationQuery(logNames: scala.collection.Set[String], includeOthers: Boolean, process: String => Unit) {
    
    try {

      var eventCount = 0L

      // The DISPID of GetObjectText_ is looked up from the first event only and reused for every
      // later event.
      var getObjectTextMethodId: Option[Int] = None

      val query = makeEventNotificationQueryString(logNames, includeOthers)

      info("Executing remote notification query on " + hostname + ": " + query)
      val eventSourceSet = wbemServices.callMethodA("ExecNotificationQuery", 
        Array(
          new JIString(query),
          new JIString("WQL"),
          new JIVariant(RETURN_IMMEDIATE + FORWARD_ONLY)
        ))
      info("Returned from remote notification query on " + hostname + ".")
      
      val wbemEventSource = JIObjectFactory.narrowObject(eventSourceSet(0).getObjectAsComObject()).asInstanceOf[IJIDispatch]

      val nextEventArgs = Array[Object](JIVariant.OPTIONAL_PARAM())

      val getObjTextArgs = Array[Object](Integer.valueOf(1))
      while (active.get) {

        //NB: This method will block until an event arrives
        val eventAsVariant = wbemEventSource.callMethodA("NextEvent", nextEventArgs)(0)

        eventCount += 1
        // Logs the 1st event and then every 1000th, for example 1, 1000, 2000.
        if (eventCount == 1 || eventCount % 1000 == 0) {
          info("Have received " + eventCount + " event results from notification query on " + hostname)
        }

        val wbemEvent = JIObjectFactory.narrowObject(eventAsVariant.getObjectAsComObject()).asInstanceOf[IJIDispatch]

        if (getObjectTextMethodId.isEmpty) {
          getObjectTextMethodId = Some(wbemEvent.getIDsOfNames("GetObjectText_"))
        }
        val objTextAsVariant = wbemEvent.callMethodA(getObjectTextMethodId.get, getObjTextArgs)(0)

        val asText = objTextAsVariant.getObjectAsString().getString()
        val normalizedObjectText = normalizeObjectText(asText)
        // Callback failures are logged and swallowed, so one bad event does not end the
        // subscription.
        try {
          process(normalizedObjectText)
        }
        catch {
          case ex: Exception =>
            info(ex, "Unexpected error process notification event %s".format(asText))
        }
      }
    }
    catch {
      case ex: Exception =>
        info(ex, addInnerDetail("Encountered connection of COM setting problem", ex))
        close
    }
  }

  /**
   * A connected session gets two attempts, so a stale connection can be dropped and rebuilt. For
   * example, a socket error on the first try runs closeSession, and the second try reconnects and
   * fetches again. With no session there is only one attempt.
   */
  override def executeQuery(query: String, process: String => Unit) {
    val maxAllowed = if (session == null) 1 else 2
    try {
      Retry.ifPredicateAcceptsThrownException(maxAllowed, 0,
        e => {
          // WMI-specific errors are not retried and leave the session open. Any other error closes
          // the session so the next attempt reconnects.
          val retryable = !isWMIException(e)
          if (retryable) {
            closeSession()
          }
          retryable
        }) {
        i =>
          // When inactive, an attempt does nothing and executeQuery returns without processing
          // anything.
          if (active.get) {
            if (session == null) {
              connect
            }
            fetchResults(query, process)
          }
      }
    } catch {
      // Once retries are exhausted, WMI errors are rethrown with the session intact, and all other
      // errors close it first.
      case ex: Exception =>
        if (isWMIException(ex)) {
          throw ex
        }
        closeSession()
        throw ex
    }
  }

  /**
   * True only for a JIAutomationException that WMIErrorTranslator maps to a WMISpecificException.
   */
  def isWMIException(e: Throwable) = {
    e match {
      case ex: JIAutomationException => {
        WMIErrorTranslator.toWMIException(ex) match {
          case WMISpecificException(_, _) => true
          case _ => false
        }
      }
      case x => false
    }
  }

  /**
   * Requires a connected session. executeQuery ensures this by calling connect first when session
   * is null.
   */
  def fetchResults(query: String, process: String => Unit) {

    info("Executing remote query on " + hostname + ": " + query)

    val eventSourceSet = wbemServices.callMethodA("ExecQuery",
      Array(
        new JIString(query),
        JIVariant.OPTIONAL_PARAM(),
        JIVariant.OPTIONAL_PARAM(),
        JIVariant.OPTIONAL_PARAM())
    )

    val wbemEventSource = JIObjectFactory.narrowObject(eventSourceSet(0).getObjectAsComObject()).asInstanceOf[IJIDispatch]

    val comObj = wbemEventSource.get("_NewEnum").getObjectAsComObject()
    // The enumerator comes from the collection's _NewEnum property, queried for the interface
    // narrowed to IJIEnumVariant.
    val enumVariant = JIObjectFactory.narrowObject(comObj.queryInterface("00020404-0000-0000-C000-000000000046")).asInstanceOf[IJIEnumVariant]

    val getObjTextArgs = Array[Object](Integer.valueOf(1))
    var numRetrieved = 0

    var getObjectTextMethodId: Option[Int] = None

    info("Returned from remote query on " + hostname + ", enumerating results...")

    // The loop body is empty and all work happens in the condition. Enumeration stops when active
    // is cleared, when next returns nothing, or when next throws, which is treated as the end of
    // the results.
    while (active.get && {
      //NB: Fetch one result at a time
      val values = try {
        enumVariant.next(1)
      }
      catch {
        case ex: Exception =>
          Array[Object]()
      }
      if (values.isEmpty) {
        false
      }
      else {
        // Each next(1) result holds a JIArray whose variants are the WMI objects.
        val arr = values(0).asInstanceOf[JIArray]
        val arrayObj = arr.getArrayInstance().asInstanceOf[Array[JIVariant]]

        arrayObj.foreach {
          wo =>
            val od = JIObjectFactory.narrowObject(wo.getObjectAsComObject()).asInstanceOf[IJIDispatch]

            if (getObjectTextMethodId.isEmpty) {
              getObjectTextMethodId = Some(od.getIDsOfNames("GetObjectText_"))
            }
            val v2 = od.callMethodA(getObjectTextMethodId.get, getObjTextArgs)(0)

            val asText = v2.getObjectAsString().getString()
            val normalizedObjectText = normalizeObjectText(asText)
            // Counted before the callback runs, so objects whose processing fails are still
            // included in the final total.
            numRetrieved += 1
            try {
              process(normalizedObjectText)
            }
            catch {
              case ex: Exception =>
                info(ex, "Unexpected error process query event %s".format(asText))
            }
        }
        true
      }
    }) {}

    info("Finished enumerating query results, retrieved " + numRetrieved + " events")
  }

  /**
   * Failures are logged instead of thrown, so cleanup in makeSessionInternal's catch cannot
   * replace the exception it is about to rethrow.
   */
  private def safeDestroySession(session: JISession) {
    try {
      JISession.destroySession(session)
    }
    catch {
      case ex: Exception =>
        info(ex, addInnerDetail("Exception occurred destroying session on " + hostname + " clean up.", ex))
    }
  }
}
