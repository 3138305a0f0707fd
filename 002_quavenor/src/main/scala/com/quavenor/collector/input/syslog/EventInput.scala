/*
 * Runs a syslog4j server over UDP or TCP on its own thread and pushes each received event, after
 * an optional message filter, into a pipeline. The pipeline wraps, converts, counts and buffers
 * events before they reach a final counter. The base input turns raw syslog bytes into plain-text
 * collector messages. The metric subclasses instead parse the message text with a format-specific
 * parser and emit Avro metric datapoints. Stopping or suspending shuts the server down and then
 * polls until the port can be bound again.
 */
package com.quavenor.collector.input.syslog

import java.net.{ServerSocket, SocketAddress}
import java.nio.ByteBuffer

import com.quavenor.collector.blade.{Blade, Filterable, MessageFilterContext, ServerEventFilterables}
import com.quavenor.collector.input.{CollectorMessageWrapper, _}
import com.quavenor.collector.input.processor.CounterProcessor
import com.quavenor.collector.util.SyslogFacilities
import com.quavenor.interchange.collector.v1.{CollectorMessage, CollectorMetadata}
import com.quavenor.interchange.collector.{Carbon2Parser, GraphiteParser, MetricFormatException, MetricFormatParser, PrometheusParser}
import com.quavenor.receiver.metrics.MetricDatapointAvroConverter
import com.quavenor.util.Util.noop
import com.quavenor.util.pipeline.{Pipeline, Processor, Wire}
import org.apache.avro.util.Utf8
import org.graylog2.syslog4j.server.impl.net.AbstractNetSyslogServerConfig
import org.graylog2.syslog4j.server.{SyslogServerEventIF, SyslogServerIF, SyslogServerSessionEventHandlerIF}

import scala.util.Try

/**
 * Instances compare equal by protocol (ignoring case) and port alone, so blade, bind host and
 * encoding do not affect equality.
 */
class EventInput(val blade: Blade,
                 var protocol: String,
                 var syslogHost: Option[String],
                 var port: Int,
                 val encoding: String = "UTF-8")
    extends InputWithStateManagement[SyslogServerEventIF]
    with ServerEventFilterables {

  // The alias lets the nested converter reach outer members; createMetadata needs self.name
  // because its local val name hides the outer one.
  self =>
  object SyslogEventToMessageConverter {
    /**
     * Called both when converting and when building the filter context, so filters see the same
     * host, category and name that the emitted message carries.
     */
    def createMetadata(message: SyslogServerEventIF) = {
      // For metadata assignment pick the first from this order
      // 0. HostName of Edge node the message goes through, if it is non-empty && isLocalAddress is true
      // 1. Host name from the syslog message, if it is non-empty or
      // 2. HostName of Edge node the message goes through.

      val bladeHost = blade.sourceMetadata.getHost
      val fromEvent = message.getHost
      // isLocalAddress exists only on the concrete SyslogServerEvent; any other event type makes
      // the cast fail and Try turns it into false.
      val isLocalAddress = Try(message.asInstanceOf[SyslogServerEvent].isLocalAddress).getOrElse(false)

      // Example: with a non-empty blade host and a local address, the blade host wins. With a
      // non-local address and an event host of "web1", the result is "web1". If the event host is
      // null or empty, the input's own host is used.
      val actualHost = if (bladeHost != null && bladeHost.toString.nonEmpty && isLocalAddress) {
        bladeHost.toString
      } else if (fromEvent != null && fromEvent.nonEmpty) {
        fromEvent
      } else {
        host
      }

      // A null or empty blade category falls through to this input's category, which is "syslog"
      // here or the subclass override.
      val cat = blade.sourceMetadata.getCategory match {
        case bladeCat: CharSequence if bladeCat.toString.nonEmpty => bladeCat
        case _ => category
      }

      // An unknown facility falls back to the input's name, so metric inputs label such messages
      // "graphite", "carbon2" or "prometheus".
      val name = SyslogFacilities.getFacilityName(message.getFacility) match {
        case Some(facility) => facility
        case None => self.name
      }

      Metadata(actualHost, cat, name)
    }
  }

  class SyslogEventToMessageConverter extends Processor[MessageWithPosition[SyslogServerEventIF], CollectorMessageWrapper] {
    import SyslogEventToMessageConverter._

    /**
     * Emits exactly one wrapper per incoming event; the in and outs arguments are not consulted.
     */
    override def process(in: Wire[MessageWithPosition[SyslogServerEventIF]],
                         ref: MessageWithPosition[SyslogServerEventIF],
                         outs: Seq[Wire[CollectorMessageWrapper]]): Unit = {
      send(createMessage(ref))
    }

    /**
     * The message time is the moment of conversion, not the syslog timestamp. The encoding label
     * is fixed to "UTF8" and the encoding constructor argument is not read here.
     */
    protected def createMessage(event: MessageWithPosition[SyslogServerEventIF]): CollectorMessageWrapper = {

      val message = new CollectorMessage()
      message.setMessageTime(System.currentTimeMillis())
      message.setFormat(new Utf8("plain"))
      message.setEncoding(new Utf8("UTF8"))
      val bytes = event.message.getRaw
      // The payload size is taken from the trimmed array, so it matches the wrapped buffer
      // exactly.
      val trimmedMessage = trimTrailingNewlines(bytes)

      message.setPayloadSize(trimmedMessage.length)
      message.setPayload(ByteBuffer.wrap(trimmedMessage))
      message.setMetadata(createMetadata(event.message))

      new CollectorMessageWrapper(message, event.position)
    }
  }

  /**
   * Expects an already lower-cased protocol; the error text shows the original protocol field
   * instead.
   */
  protected def getSyslogServerConfig(syslogProtocol: String): AbstractNetSyslogServerConfig = {
    syslogProtocol match {
      case "udp" => new UDPSyslogServerConfig
      case "tcp" => new TCPSyslogServerConfig
      case _ => throw new RuntimeException("Unrecognized protocol: '" + protocol + "'")
    }
  }

  /**
   * Null while no server is running; set by startImpl and cleared by shutdown.
   */
  var syslogServer: SyslogServerIF = null

  override protected def startImpl {
    info(s"Starting syslog input for protocol $protocol at port $port with syslogHost $syslogHost")

    val syslogProtocol = protocol.toLowerCase
    val syslogServerConfig = getSyslogServerConfig(syslogProtocol)

    syslogHost.foreach(host => {
      info(s"Configuring TCP Syslog server to listen on host $host")
      syslogServerConfig.setHost(host)
    })

    syslogServerConfig.setPort(port)

    // The handler is registered before the server is created, so every event the server receives
    // reaches messageReceived.
    syslogServerConfig.addEventHandler(new EventHandler)

    val syslogServerClass = syslogServerConfig.getSyslogServerClass
    // The concrete server class comes from the config and is created reflectively; initialize must
    // run before the thread starts.
    syslogServer = syslogServerClass.newInstance.asInstanceOf[SyslogServerIF]

    syslogServer.initialize(syslogProtocol, syslogServerConfig)

    val thread: Thread = new Thread(syslogServer)
    thread.setName("SyslogServer: " + syslogProtocol)
    thread.setDaemon(syslogServer.getConfig.isUseDaemonThread)
    // A negative priority in the config leaves the thread's default priority unchanged.
    if (syslogServer.getConfig.getThreadPriority > -1) {
      thread.setPriority(syslogServer.getConfig.getThreadPriority)
    }
    syslogServer.setThread(thread)
    thread.start
  }

  /**
   * Unlike suspendImpl, stopping also stops the buffering processor created in configurePipeline.
   */
  override protected def stopImpl {
    shutdown
    bufferingOpt.foreach(x => x.stop())
  }
  override protected def suspendImpl {
    shutdown
  }

  /**
   * Safe to call twice because of the null check. Afterwards it waits at most 20 iterations for
   * the port to free. Each probe itself sleeps 500 ms, so the worst case is about 20.5 s, although
   * the log reports only the 10000 ms of loop sleeps.
   */
  private def shutdown {
    info("Shutting down syslog server...")
    if (syslogServer != null) {
      syslogServer.shutdown
      syslogServer = null
    }
    sleepWhile(!portAvailable(port), 20)
  }

  /**
   * Probes by binding a ServerSocket on the port; any Throwable means the port is taken. The
   * finally block sleeps 500 ms on every call, success or not.
   */
  private def portAvailable(port: Int): Boolean = {
    var s: ServerSocket = null
    try {
      s = new ServerSocket(port)

      true
    } catch {
      case e: Throwable => false
    } finally {
      if (s != null) {
        s.close()
      }
      com.quavenor.util.Util.sleep(500)
    }
  }

  /**
   * The by-name condition is re-evaluated before each iteration, so the port probe runs again
   * every time.
   */
  private def sleepWhile(condition: => Boolean, timeoutIterations: Int, iterationLength: Long = 500) {
    info("Going to sleep")
    var iter = 0
    while (condition && iter < timeoutIterations) {
      Thread.sleep(iterationLength)
      iter += 1
    }
    if (iter == timeoutIterations) {
      error("Timed out. Aborting sleep")
    }
    info("Slept for " + iter * iterationLength + " ms")
  }

  //
  // SyslogServerSessionEventHandlerIF event handler
  //
  class EventHandler extends SyslogServerSessionEventHandlerIF {
    override def initialize(server: SyslogServerIF) {
      info("Received event: Initialize, with server: " + server)
    }

    /**
     * The returned Nil becomes the session object that syslog4j passes back to event and
     * sessionClosed.
     */
    override def sessionOpened(server: SyslogServerIF, socketAddress: SocketAddress): Object = {
      debug("Received event: Session opened, with server " + server + ", socketAddress: " + socketAddress)
      Nil
    }

    /**
     * Runs on the syslog server thread; this is the only callback that feeds data onward, while
     * the others only log.
     */
    override def event(session: Object, server: SyslogServerIF, socketAddress: SocketAddress, event: SyslogServerEventIF) {
      messageReceived(event)
      debug("Received event: Event. server " + server + ", socketAddress: " + socketAddress + ", event: " + event)
    }

    override def exception(session: Object, server: SyslogServerIF, socketAddress: SocketAddress, exception: Exception) {
      error(exception, "Received event: Exception. server " + server + ", socketAddress " + socketAddress)
    }

    override def sessionClosed(session: Object, server: SyslogServerIF, socketAddress: SocketAddress, timeout: Boolean) {
      debug("Received event: Session Closed. server " + server + ", socketAddress " + socketAddress)
    }

    override def destroy(server: SyslogServerIF) {
      info("Received event: Destroy, with server " + server)
    }
  }

  /**
   * With no filter every event enters the pipeline. Otherwise the filter gets a context marked as
   * syslog forwarding whose metadata comes from the captured event, and a rejected event is
   * dropped.
   */
  def messageReceived(event: SyslogServerEventIF) {

    if (_messageFilter != null) {

      val context = Some(new MessageFilterContext(new HasFilterable[SyslogServerEventIF] {
        override def metaData(t: SyslogServerEventIF): CollectorMetadata = {
          SyslogEventToMessageConverter.createMetadata(event)
        }

        override def filterable(): Filterable[SyslogServerEventIF] = self.filterable
      }, isSyslogForwarding = true))

      _messageFilter.accept(event, context)(filterable) match {
        // Pushes the event returned by the filter, which shadows the original parameter.
        case Some(event) => pipeline << event
        case None => noop()
      }
    } else {
      pipeline << event
    }
  }

  /**
   * Only keeps the caller alive, polling once a second until running turns false; receiving
   * happens on the server thread.
   */
  def safeRun {
    while (running) {
      com.quavenor.util.Util.sleep(1000)
    }
  }

  def category = "syslog"

  def name = "syslog"

  override def equals(that: Any) = that match {
    case other: EventInput => other.protocol.equalsIgnoreCase(protocol) && other.port == port
    case _ => false
  }

  /**
   * Lower-cases with Locale.ROOT to match equalsIgnoreCase, so "UDP" and "udp" on port 514 hash
   * alike.
   */
  override def hashCode = 41 * protocol.toLowerCase(java.util.Locale.ROOT).hashCode + port.hashCode

  /**
   * Stays None until configurePipeline runs, in which case stopImpl skips stopping it.
   */
  protected var bufferingOpt: Option[Processor[CollectorMessageWrapper, MessageGroup]] = None

  /**
   * Order matters: wrap, convert, count messages, buffer, then count again. The final counter is
   * returned as the tail, and the message counter is stored in the inherited
   * _messageCountProcessor.
   */
  override def configurePipeline(p: Pipeline[SyslogServerEventIF]): Processor[_, MessageGroup] = {
    val wrappingProcessor = new MessageWrappingProcessor[SyslogServerEventIF]

    val syslogConverter = makeSyslogConverter()
    val counterProcessor = new CounterProcessor
    val messageCountProcessor = new MessageCountInstrumentedProcessor[CollectorMessageWrapper] {}
    _messageCountProcessor = messageCountProcessor
    bufferingOpt = Some(createBufferingProcessor())

    p.connect(wrappingProcessor, syslogConverter)
    p.connect(syslogConverter, messageCountProcessor)
    p.connect(messageCountProcessor, bufferingOpt.get)
    p.connect(bufferingOpt.get, counterProcessor)

    counterProcessor
  }

  /**
   * Overridden by MetricEventInput so the same pipeline wiring carries metric converters.
   */
  def makeSyslogConverter(): Processor[MessageWithPosition[SyslogServerEventIF], CollectorMessageWrapper] = {
    new SyslogEventToMessageConverter
  }

  // Unused, since configurePipeline is overridden
  override def makeConverter(input: Input[SyslogServerEventIF]): Processor[List[MessageWithPosition[SyslogServerEventIF]],MessageGroup] = {
    throw new UnsupportedOperationException("call makeSyslogConverter instead")
  }

  // We don't provide any batching ourselves, everything is handled by the buffer
  override def blockEvents = false
}

/**
 * Keeps the transport and pipeline of EventInput but swaps in payload parsing. Subclasses supply
 * only the parser, name and category.
 */
abstract class MetricEventInput(blade: Blade,
                                protocol: String,
                                syslogHost: Option[String],
                                port: Int,
                                encoding: String = "UTF-8") extends EventInput(blade, protocol, syslogHost, port, encoding) {

  class MetricEventToMessageConverter extends SyslogEventToMessageConverter {
    override protected def createMessage(event: MessageWithPosition[SyslogServerEventIF]): CollectorMessageWrapper = {
      val message = new CollectorMessage()
      message.setMessageTime(System.currentTimeMillis)
      message.setEncoding(MetricDatapointAvroConverter.SumoMetricV1)
      message.setFormat(MetricDatapointAvroConverter.SumoMetricV1)

      // Parses the decoded message text rather than the raw bytes used by the plain syslog
      // converter.
      val metricPlainText: String = event.message.getMessage

      // Any other exception is rewrapped as MetricFormatException carrying the text and cause. The
      // exception propagates out of process, so no message is sent for that event.
      val metricDataPoint = try {
        metricsParser.parse(metricPlainText, false)
      } catch {
        case e: MetricFormatException => throw e
        case e: Exception =>
          throw new MetricFormatException(s"Failed to parse '${metricPlainText}' due to '${e.toString}'")
      }

      val bytes = MetricDatapointAvroConverter.toByteArray(metricDataPoint)
      message.setPayloadSize(bytes.length)
      message.setPayload(ByteBuffer.wrap(bytes))
      message.setMetadata(SyslogEventToMessageConverter.createMetadata(event.message))

      new CollectorMessageWrapper(message, event.position)
    }
  }

  def metricsParser: MetricFormatParser

  protected override def getSyslogServerConfig(syslogProtocol: String): AbstractNetSyslogServerConfig = {
    syslogProtocol match {
      // Metric UDP input passes splitNewlines = true, which the plain syslog input does not set.
      case "udp" => new UDPSyslogServerConfig(splitNewlines = true)
      case "tcp" => new TCPSyslogServerConfig
      case _ => throw new RuntimeException("Unrecognized protocol: '" + protocol + "'")
    }
  }

  override def makeSyslogConverter(): Processor[MessageWithPosition[SyslogServerEventIF], CollectorMessageWrapper] = {
    new MetricEventToMessageConverter
  }

  override def equals(that: Any) = that match {
    // Adds a case-insensitive name check, so a Graphite and a Carbon2 input on the same protocol
    // and port are distinct.
    case other: MetricEventInput => other.protocol.equalsIgnoreCase(protocol) && other.port == port && other.name.equalsIgnoreCase(name)
    case _ => false
  }

  /**
   * Folds the lower-cased name into the protocol-and-port hash to stay consistent with equals.
   */
  override def hashCode = 41 * (41 * protocol.toLowerCase(java.util.Locale.ROOT).hashCode + port.hashCode) + name.toLowerCase(java.util.Locale.ROOT).hashCode
}

/**
 * Graphite plaintext metrics; category and name are both "graphite", and the name also serves as
 * the fallback metadata name.
 */
class GraphiteEventInput(blade: Blade, protocol: String, hostname: Option[String], port: Int, encoding: String = "UTF-8")
  extends MetricEventInput(blade, protocol, hostname, port, encoding) {

  override def category = "graphite"

  override def name = "graphite"

  override def metricsParser = GraphiteParser
}

/**
 * Carbon2 metrics; category and name are both "carbon2".
 */
class Carbon2EventInput(blade: Blade, protocol: String, hostname: Option[String], port: Int, encoding: String = "UTF-8")
  extends MetricEventInput(blade, protocol, hostname, port, encoding) {

  override def category = "carbon2"

  override def name = "carbon2"

  override def metricsParser = Carbon2Parser
}

/**
 * Prometheus text metrics; category and name are both "prometheus".
 */
class PrometheusEventInput(blade: Blade, protocol: String, hostname: Option[String], port: Int, encoding: String = "UTF-8")
  extends MetricEventInput(blade, protocol, hostname, port, encoding) {

  override def category = "prometheus"

  override def name = "prometheus"

  override def metricsParser = PrometheusParser
}
