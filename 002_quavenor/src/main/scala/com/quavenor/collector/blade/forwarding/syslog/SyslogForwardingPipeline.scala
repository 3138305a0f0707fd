/*
 * Forwards collector messages to a remote syslog server over TCP or UDP through a syslog4j
 * instance. SyslogForwardingPipeline connects its inherited queue processor to a single
 * SyslogSender and starts it; when it is given a different sink, it tells the sender to rebuild
 * its instance from the shared sink reference. For each message in a pile, the sender stamps the
 * message's host as the local name. It then either sends the parsed priority and body raw, or
 * sends the token-prefixed text at info level. Sending and config changes happen under the
 * sender's lock, and the shared config is restored after each message.
 */
package com.quavenor.collector.blade.forwarding.syslog

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.blade.forwarding.{ForwardingMessageEvaluator, SinkPipeline, SyslogSink}
import com.quavenor.collector.input.MessageForForwarderWithPosition
import com.quavenor.collector.input.MessagePileForForwarderWithPosition
import com.quavenor.collector.canonical.fields.NetworkProtocol
import com.quavenor.interchange.types.DataForwardSinkId
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{Wire, Processor}
import org.graylog2.syslog4j.impl.net.tcp.TCPNetSyslogConfig
import org.graylog2.syslog4j.impl.net.udp.UDPNetSyslogConfig
import org.graylog2.syslog4j.{SyslogIF, Syslog}

class SyslogForwardingPipeline(initialSink: SyslogSink, sinkCacheDir: File)
    extends SinkPipeline[MessageForForwarderWithPosition, SyslogSink](initialSink, sinkCacheDir, "syslog") {

  /**
   * Reads the same sinkRef the parent updates, so the sender always builds from the current sink
   * without being passed it.
   */
  val sender = new SyslogSender(sinkRef)

  override def reconfigure(s: SyslogSink) {
    // Captured before super.reconfigure replaces the sink, so an equal sink keeps the existing
    // connection and only a changed one triggers a rebuild.
    val oldSink = sink
    super.reconfigure(s)
    if (oldSink != sink) {
      info(s"Restarting SyslogSender for sink ${new DataForwardSinkId(sinkId)}")
      sender.reconfigure()
    }
  }

  // Constructor statements run in order, so sender already exists when connect links the queue
  // processor to it.
  initialize()
  connect(queueProcessor, sender)
  start()
}

class SyslogSender(sinkRef: AtomicReference[SyslogSink])
    extends Processor[MessagePileForForwarderWithPosition, MessageForForwarderWithPosition]
    with Logging with DynamicProperties {

  import SyslogSender._

  private def sink = sinkRef.get()

  private val evaluator = new ForwardingMessageEvaluator
  
  private var sender: SyslogIF = this.synchronized {
    createSender(sink)
  }

  /**
   * Holds the same lock as process, so no message is sent through the instance while it is
   * destroyed and replaced.
   */
  def reconfigure() {
    this.synchronized {
      Syslog.destroyInstance(sender)
      sender = createSender(sink)
    }
  }
  
  /**
   * The instance name joins protocol, host, port and sink id, e.g. tcp-host-514-7. The max length
   * is read from the dynamic property only here, defaulting to the library's own default, so a new
   * value applies at the next rebuild.
   */
  private def createSender(sink: SyslogSink) = {
    sink.protocol match {
      case NetworkProtocol.Tcp =>
        val config = new TCPNetSyslogConfig
        config.setHost(sink.host)
        config.setPort(sink.port)
        config.setPersistentConnection(true)
        config.setThrowExceptionOnInitialize(true)
        config.setThrowExceptionOnWrite(true)
        config.setMaxMessageLength(dynamicIntProperty("forwarding.syslog.maxMessageSize")(config.getMaxMessageLength).get())
        Syslog.createInstance(s"tcp-${sink.host}-${sink.port}-${sink.id}", config)
      case NetworkProtocol.Udp =>
        val config = new UDPNetSyslogConfig
        config.setHost(sink.host)
        config.setPort(sink.port)
        config.setThrowExceptionOnInitialize(true)
        config.setThrowExceptionOnWrite(true)
        config.setMaxMessageLength(dynamicIntProperty("forwarding.syslog.maxMessageSize")(config.getMaxMessageLength).get())
        Syslog.createInstance(s"udp-${sink.host}-${sink.port}-${sink.id}", config)
    }
  }

  /**
   * With a token, the evaluated token and a space precede the text; without one the text goes out
   * unchanged.
   */
  private def formatMessage(original: MessageForForwarderWithPosition): String = {
    val message = original.message.toString
    sink.token map { token =>
      evaluator.evaluate(token, original.metadata.collectorMetadata) + " " + message
    } getOrElse {
      message
    }
  }

  /**
   * Snapshots four config fields and restores them in finally, so per-message changes never leak
   * to the next message, even when a write throws.
   */
  private def preserveSenderConfig(f: => Unit) {
    val config = sender.getConfig
    val oldHost = config.getLocalName
    val oldSendLocalName = config.isSendLocalName
    val oldSendLocalTimestamp = config.isSendLocalTimestamp
    val oldFacility = config.getFacility
    try {
      f
    } finally {
      config.setLocalName(oldHost)
      config.setSendLocalName(oldSendLocalName)
      config.setSendLocalTimestamp(oldSendLocalTimestamp)
      config.setFacility(oldFacility)
    }
  }

  /**
   * Example: "<34>hello" gives priVal 34, facility 34 & ~7 = 32 (kept shifted), severity 2, body
   * "hello". Without a PRI the result is (8, 6, text), and leading whitespace is stripped from the
   * body.
   */
  private[syslog] def extractMessageData(msg: String): (Int, Int, String) = {
    PriValParsingPattern.findFirstMatchIn(msg) match {
      case Some(m) =>
        val messageBody = m.group(2)
        if (m.group(1) != null) {

          // Compute the facility and severity from the PRIVAL
          val priVal = m.group(1).toInt
          val facility = priVal & ~0x7
          val severity = priVal - facility
          (facility, severity, messageBody)

        } else {
          (User_Facility << 3, Info_Severity, messageBody)  // Default values & unchanged message
        }
      case None =>
        (User_Facility << 3, Info_Severity, msg)  // Default values & unchanged message
    }
  }

  override def process(in: Wire[MessagePileForForwarderWithPosition], ref: MessagePileForForwarderWithPosition, outs: Seq[Wire[MessageForForwarderWithPosition]]) {
    ref.messages foreach { message =>
      // There is just one instance of this processor, but it can handle one request for each TCP source sending data concurrently.
      // Beware that sender.getConfig is now shared mutable state!
      synchronized {
        preserveSenderConfig {
          Option(message.metadata) foreach { forwarderMetadata =>
            Option(forwarderMetadata.collectorMetadata) foreach { collectorMetadata =>
              Option(collectorMetadata.getHost) foreach { host =>
                sender.getConfig.setLocalName(host.toString)
              }
            }
          }
          
          val msgWithToken = formatMessage(message)
          // Missing metadata or null flags become None, which matches neither forwarding condition
          // and so falls to the info path.
          val inputType = Option(message.metadata) flatMap { m => Option(m.isSyslogForwarding) }
          val tf = Option(message.metadata) flatMap { m => Option(m.isTransparentForwarding) }
          val hasToken = sink.token exists { s => s != null && s != "" }

          // Transparent forwarding alone is enough; syslog input needs transparent forwarding
          // explicitly false and no non-empty token.
          val shouldTransparentForward = tf.contains(true)
          val shouldSyslogForward = (inputType.contains(true) &&
            tf.contains(false) && !hasToken)

          if (shouldTransparentForward || shouldSyslogForward) {
            // Disable hostname in syslog, parse out priVal & message body, then send
            val (facility, severity, messageBody) = extractMessageData(message.message.toString)
            sender.getConfig.setSendLocalName(false)
            sender.getConfig.setSendLocalTimestamp(false)
            sender.getConfig.setFacility(facility)
            sender.log(severity, messageBody)
          } else {
            sender.info(msgWithToken)
          }
        }
      }
    }
  }
}

object SyslogSender {
  /**
   * Parse priVal and accompanying message body. The beginning of the message looks like `<priVal>`,
   * where priVal is a number. The rest is the actual message body.
   */
  val PriValParsingPattern = """^\s*(?:<(\d{1,3})>)?(?s)(.*)""".r

  val Info_Severity = 6
  val User_Facility = 1
}
