/*
 * Forwards piles of collected log messages to a REST endpoint by turning each pile into HTTP PUT
 * requests and executing them one after another with a shared client. process asks createRequests
 * for the requests. Messages are grouped by source id only when metadata attachment is enabled,
 * and each group becomes one request. Its body joins the messages with newlines, and its fields
 * header carries host, category and optionally per-source fields taken from the group's first
 * message. The stamping subclass builds the URL from the sink's domain and object id at request
 * time, and the companion picks the authorization scheme from the sink type.
 */
package com.quavenor.collector.blade.forwarding.rest

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import com.quavenor.collector.CollectorProperties
import com.quavenor.collector.blade.forwarding.rest.hcp._
import com.quavenor.collector.blade.forwarding._
import com.quavenor.collector.input.{MessageForForwarderWithPosition, MessagePileForForwarderWithPosition}
import com.quavenor.collector.util.http.SecureSSLContextFactory
import com.quavenor.interchange.collector.v1.CollectorMetadata
import com.quavenor.interchange.types.SourceId
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{Processor, Wire}
import org.apache.http.Consts
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpPut
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.{CloseableHttpClient, HttpClientBuilder}
import org.apache.http.util.EntityUtils
import com.quavenor.util.time.TimeConstants._

/**
 * attachMetadataWithForwardingLogs selects the mode: 1 adds host and category fields, 2 also adds
 * the source's own fields, and 0 or any other value sends the whole pile as one request with no
 * fields header.
 */
abstract class RestBufferSender(sinkRef: AtomicReference[RestSink], attachMetadataWithForwardingLogs: Int = 0)
  extends Processor[MessagePileForForwarderWithPosition, MessagePileForForwarderWithPosition] with Logging {

  protected def url(): String

  protected def authHeader(): String

  private val fieldsHeader = "X-Sumo-Fields"

  /**
   * Key for the whole pile when no grouping is done, and for messages that carry no source id when
   * grouping is on.
   */
  private val defaultSourceId = new SourceId(-1L)

  private val sourceHostKey = "_sourceHost"

  private val sourceCategoryKey = "_sourceCategory"

  /**
   * Read from the reference on every use, so a sink swapped in elsewhere applies to the next pile.
   */
  private def sink: RestSink = sinkRef.get

  /**
   * Built once per sender and reused for every request it sends.
   */
  private val client = createHttpClient

  private def createHttpClient: CloseableHttpClient = {
    // Copies the defaults so only the three timeouts change, each one minute converted to
    // milliseconds.
    val requestConfigBuilder = RequestConfig.copy(RequestConfig.DEFAULT)
    requestConfigBuilder.setSocketTimeout(1.minutesAsMs.toInt)
    requestConfigBuilder.setConnectTimeout(1.minutesAsMs.toInt)
    requestConfigBuilder.setConnectionRequestTimeout(1.minutesAsMs.toInt)

    val clientBuilder: HttpClientBuilder = HttpClientBuilder.create()
    clientBuilder.
      setDefaultRequestConfig(requestConfigBuilder.build()).
      setSSLContext(SecureSSLContextFactory.createContext()).
      build()
  }

  override def process(in: Wire[MessagePileForForwarderWithPosition],
              ref: MessagePileForForwarderWithPosition,
              outs: Seq[Wire[MessagePileForForwarderWithPosition]]) {

    val listOfRequests = createRequests(sink, ref)

    // Only the status code is logged. The entity is consumed so the pooled connection can be
    // reused.
    listOfRequests.foreach { req =>
      val res = client.execute(req)
      info(s"Response ${res.getStatusLine.getStatusCode} when executing forward request $req")
      EntityUtils.consumeQuietly(res.getEntity)
    }
  }

  private def attachOnlyCustomMetadata = {
    attachMetadataWithForwardingLogs == 1
  }

  private def attachBothSourceAndCustomMetadata = {
    attachMetadataWithForwardingLogs == 2
  }

  private[rest] def createRequests(sink: RestSink, messagePile: MessagePileForForwarderWithPosition): List[HttpPut] = {
    getMessageMapBySourceId(messagePile).map {
      case (_, msgList) =>
        createRequestWithHeaders(url(), msgList)
    }.toList
  }

  /**
   * Example in mode 1: messages with source ids A, A and none give two groups, A with two messages
   * and the -1 default with one, hence two requests.
   */
  private[rest] def getMessageMapBySourceId(messagePile: MessagePileForForwarderWithPosition): Map[SourceId, List[MessageForForwarderWithPosition]] = {
    if (!attachOnlyCustomMetadata && !attachBothSourceAndCustomMetadata) {
      Map[SourceId, List[MessageForForwarderWithPosition]](defaultSourceId -> messagePile.messages)
    } else {
      messagePile.messages.groupBy(_.metadata.sourceId.getOrElse(defaultSourceId))
    }
  }

  private[rest] def createRequestWithHeaders(url: String, msgList: List[MessageForForwarderWithPosition]): HttpPut = {
    val request = new HttpPut(url)
    val msgBody = getBodyFromMessage(msgList, CollectorProperties.RestForwardingIso8859Enabled.get)
    request.setEntity(msgBody)
    request.addHeader("Authorization", authHeader())
    getSumoFieldsHeadersToBeAdded(msgList).foreach(h  => {request.addHeader(fieldsHeader, h)})
    request
  }

  /**
   * Messages are joined with newlines and no trailing newline, so an empty list gives an empty
   * body. The one-argument StringEntity uses HttpCore's ISO-8859-1 default, and the other branch
   * encodes as UTF-8.
   */
  private[rest] def getBodyFromMessage(msg: List[MessageForForwarderWithPosition], restForwardingIso8859Enabled: Boolean): StringEntity = {
    if (restForwardingIso8859Enabled) {
      new StringEntity(msg.map(_.message.toString).mkString("\n"))
    } else {
      new StringEntity(msg.map(_.message.toString).mkString("\n"), Consts.UTF_8)
    }
  }

  /**
   * Returns None in mode 0 so no header is added. Otherwise it returns one comma-joined string
   * such as "_sourceHost=h1,_sourceCategory=c,env=prod". A source field with the same key as host
   * or category replaces it, because the right side of ++ wins.
   */
  private[rest] def getSumoFieldsHeadersToBeAdded(msgList: List[MessageForForwarderWithPosition]) = {
    // Reads a collector metadata value from the first message, "undefined" when missing
    def getCollectorMetadataValue(getPropertyValue: (CollectorMetadata => CharSequence)) = {
      // Null values and an empty list both fall back to "undefined".
      msgList.headOption.flatMap{ msg =>
        Option(getPropertyValue(msg.metadata.collectorMetadata)).map(_.toString)}.getOrElse("undefined")
    }

    if (!attachOnlyCustomMetadata && !attachBothSourceAndCustomMetadata) {
      None
    } else {
      debug("Attaching custom metadata when sending forwarding logs.");
      val sourceHost = getCollectorMetadataValue(collectorMetadata => collectorMetadata.getHost)
      val sourceCategory = getCollectorMetadataValue(collectorMetadata => collectorMetadata.getCategory)

      val sourceFieldsHeader = if (attachBothSourceAndCustomMetadata) {
        debug("Attaching source metadata as well when sending forwarding logs.")

        msgList.headOption.map{msg =>
          msg.metadata.fields
        }.getOrElse(Map.empty)
      } else Map.empty

      val headersToBeAdded = Map(sourceHostKey -> sourceHost, sourceCategoryKey -> sourceCategory) ++ sourceFieldsHeader
      Some(headersToBeAdded.map { case (key, value) => s"${key}=${value}" }.mkString(","))
    }
  }
}

abstract class RestBufferStampingSender(sinkRef: AtomicReference[RestSink], attachMetadataWithForwardingLogs: Int)
  extends RestBufferSender(sinkRef, attachMetadataWithForwardingLogs) {

  private def sink: RestSink = sinkRef.get

  private val dayStamper = new DateStamper()

  private val hourStamper = new DateStamper(Some("HH"))

  private val minuteStamper = new DateStamper(Some("mm"))

  private val secondStamper = new DateStamper(Some("ss"))

  /**
   * A fresh value on each call, so every request URL gets a distinct path.
   */
  private def uuid: String = UUID.randomUUID().toString

  // Fills the {day}, {hour}, {minute}, {second} and {uuid} placeholders of the sink's object id
  override protected def url(): String = {
    val path = sink.objectId
      .replaceAll("\\{day\\}", dayStamper.stamp)
      .replaceAll("\\{hour\\}", hourStamper.stamp)
      .replaceAll("\\{minute\\}", minuteStamper.stamp)
      .replaceAll("\\{second\\}", secondStamper.stamp)
      .replaceAll("\\{uuid\\}", uuid)

    s"${sink.domain}/$path"
  }
}

object RestBufferSender {
  def apply(sink: AtomicReference[RestSink], attachMetadataWithForwardingLogs: Int): RestBufferStampingSender = {
    // Any sink type other than these two throws a MatchError. The sink's credentials are read on
    // every request, as its domain and object id are.
    sink.get match {
      // The auth scheme is fixed by the sink type held at construction, even if the reference is
      // later given a sink of another type.
      case _: HcpSink =>
        new RestBufferStampingSender(sink, attachMetadataWithForwardingLogs) {
          private val builder = new HCPAuthenticationBuilder
          override protected def authHeader(): String = { val current = sink.get; builder.calculate(current.username, current.password) }
        }
      case _: GenericRestSink =>
        new RestBufferStampingSender(sink, attachMetadataWithForwardingLogs) {
          private val builder = new BasicAuthAuthenticationBuilder
          override protected def authHeader(): String = { val current = sink.get; builder.calculate(current.username, current.password) }
        }
    }
  }
}
