/*
 * Polls a Windows host over WMI on a fixed interval, pushes each query's text result into the
 * input pipeline, and turns batches of those events into collector messages. safeRun connects
 * first, then loops: it runs every query in queries and sleeps for whatever remains of interval.
 * Any Exception from a round triggers a reconnect, while connect keeps retrying until it succeeds
 * or the input stops, and reports health through the blade each time. The mutable session is
 * shared by connect, executeAllQueries and stopImpl, so queries rely on connect having set it.
 * Subclasses supply the session through createWMISession and may override remotehost.
 */
package com.quavenor.collector.blade.win

import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedByInterruptException
import java.util.concurrent.atomic.AtomicBoolean

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.blade.Blade
import com.quavenor.collector.blade.win.WMIErrorTranslator.WMISpecificException
import com.quavenor.collector.health.tracker.model.{CollectionWindowsHostConnectionFailedTracker, InstalledCollectorKeyedTrackerId}
import com.quavenor.collector.input._
import com.quavenor.interchange.collector.v1.CollectorMessage
import com.quavenor.interchange.types.WMIQuery
import com.quavenor.util.Util
import com.quavenor.util.pipeline.{Processor, Wire}
import com.quavenor.util.time.TimeSource
import org.apache.avro.util.Utf8
import org.jinterop.dcom.impls.automation.JIAutomationException

case class PerfMonEvent(result: String, queryName: String)

abstract class AbstractPerfMonInput(val blade: Blade, val interval: Long, val queries: List[WMIQuery])
  extends InputWithStateManagement[PerfMonEvent] with DynamicProperties with TimeSource with PerfmonFilterables {

  private val windowsHostConnectionFailedTracker = new CollectionWindowsHostConnectionFailedTracker(InstalledCollectorKeyedTrackerId.WindowsPerformanceCollectionBrokenTracker)

  /**
   * Retry delay in milliseconds, read once at construction; the log divides it by 1000, so the
   * default 16000 is reported as 16 seconds.
   */
  private val retryConnection = dynamicIntProperty("collector.winlog.retryConnection", 16000).get()

  /**
   * When set, startImpl and stopImpl skip all session work and the parent start and stop calls.
   */
  private val _noCredential = new AtomicBoolean(false)

  def noCredential: Boolean = _noCredential.get

  def noCredential_=(v: Boolean): Unit = _noCredential.set(v)

  protected var session: WMISessionBase = _

  protected def remotehost: String = "localhost"

  // A local (or unset) remote host is replaced by this machine's address
  private val hostToConnect: String = if (remotehost.isEmpty || remotehost == "localhost") {
    try {
      InetAddress.getLocalHost.getHostAddress
    } catch {
      // If the local address cannot be resolved, the original remotehost value is used unchanged.
      case e: Exception =>
        info(e, "failed to resolve localhost name")
        remotehost
    }
  } else {
    remotehost
  }

  override def safeRun {
    if (running) connect()

    while (running) {
      val startTime = now

      try {
        executeAllQueries()
      } catch {
        case e: Exception =>
          warn(e, "Exception while attempting to execute WMI queries")
          connect()
        // Throwables that are not Exceptions, such as Errors, stop the input instead of
        // reconnecting.
        case e@_ =>
          error(e, "Stopping possibly incompatible PerfMonInput")
          stop
      } finally {
        // Worked example: with interval 60000 and a round that took 45000, it sleeps 15000; a
        // round that took 70000 gives a negative value, so there is no sleep and the overtime is
        // logged.
        val sleepTime = interval - (now - startTime)
        if (sleepTime > 0) {
          sleep(sleepTime)
        } else {
          info("Overtime, it took " + (now - startTime) + " milliseconds to finish collecting all the perfMon data")
        }
      }
    }
  }

  def executeAllQueries() {
    queries.foreach {
      case WMIQuery(name, query) =>
        info("Executing query " + name + " on " + hostToConnect)

        try {
          session.executeQuery(query, results => sendToPipeline(results, name))
        } catch {
          case ex: JIAutomationException =>
            // Only errors the translator recognises as WMI-specific are logged, and collection
            // moves on to the next query. Other automation errors are rethrown to safeRun, which
            // reconnects.
            WMIErrorTranslator.toWMIException(ex) match {
              case WMISpecificException(code, root) => warn(root, "WMI error " + code + " when trying to execute query " + name)
              case _ => throw ex
            }
        }
    }

  }

  /**
   * Pipeline failures are logged and swallowed, so one undeliverable result does not abort the
   * remaining queries or force a reconnect.
   */
  private def sendToPipeline(data: String, queryName: String) {
    try {
      pipeline << PerfMonEvent(data, queryName)
    } catch {
      case t: Throwable => warn(t, "failed to send perfMon data to pipeline")
    }
  }

  override def startImpl {
    if (!noCredential) {
      info("Start windows session at %s".format(hostToConnect))
      super.start()
    }
  }

  override def stopImpl {
    if (!noCredential) {
      info("Stop windows session at %s".format(hostToConnect))
      try {
        session.close
      } catch {
        case e: Exception =>
      }

      super.stop()
    }
  }

  def tryQuietly[T](f: => T) {
    try {
      f
    } catch {
      case e: Exception =>
    }
  }

  def connect(): Unit = {
    var success = false

    // Each attempt first closes any previous session, ignoring close errors, then builds and
    // connects a fresh one. The loop ends only on success or when running turns false.
    while (running && !success) {
      try {
        tryQuietly {
          if (session != null) session.close
        }
        session = createWMISession()
        session.connect
        success = true
        blade.updateHealthStatusForIdentifier(windowsHostConnectionFailedTracker, true);
        info("Successfully connected to " + hostToConnect)
      } catch {
        case e: Exception =>
          blade.updateHealthStatusForIdentifier(windowsHostConnectionFailedTracker, false);
          e.getCause() match {
            case _: ClosedByInterruptException =>
              info("Failed connecting to " + hostToConnect + " and will retry " + (retryConnection / 1000) + " seconds later")
              // Clears the thread's interrupt status left by the interrupted channel before the
              // retry sleep.
              Thread.interrupted()
            case c@_ =>
              info(c, "Failed connecting to " + hostToConnect + " and will retry " + (retryConnection / 1000) + " seconds later")
          }

          Util.sleepQuietly(retryConnection)
      }
    }
  }

  protected def createWMISession(): WMISessionBase

  def name: String = blade.name

  def category: String = "perfMon"

  /**
   * The argument is ignored; the converter always reads metadata from this input.
   */
  def makeConverter(input: Input[PerfMonEvent]) = new PerfMonInputToMessageConverter(this)
}

class PerfMonInputToMessageConverter(input: Input[PerfMonEvent]) extends Processor[List[MessageWithPosition[PerfMonEvent]], MessageGroup] with TimeSource {

  override def process(in: Wire[List[MessageWithPosition[PerfMonEvent]]],
                       ref: List[MessageWithPosition[PerfMonEvent]],
                       outs: Seq[Wire[MessageGroup]]) = send(MessageGroup(ref.map(createMessage)))

  private def createMessage(ref: MessageWithPosition[PerfMonEvent]): CollectorMessageWrapper = {
    val event = ref.message

    val message = new CollectorMessage
    message.setMessageTime(System.currentTimeMillis)
    message.setFormat(new Utf8("plain"))
    message.setEncoding(new Utf8("UTF8"))

    val bytes = event.result.getBytes("UTF8")
    // Payload size is the UTF-8 byte count, not the character count; for example, "é" counts as 2.
    message.setPayloadSize(bytes.size)
    message.setPayload(ByteBuffer.wrap(bytes))

    message.setMetadata(input.metaData(event))
    // The metadata name from metaData is overwritten with the query name, which tags each message
    // with the query that produced it.
    message.getMetadata.setName(event.queryName)
    CollectorMessageWrapper(message, ref.position)
  }
}
