package com.quavenor.scala.collector

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, IOException, InputStream}
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.util.zip.{DeflaterOutputStream, InflaterInputStream}

import com.github.luben.zstd.{ZstdInputStreamNoFinalizer, ZstdOutputStreamNoFinalizer}
import com.quavenor.collector.CollectorProperties._
import com.quavenor.collector.ReceiverUrls
import com.quavenor.collector.auth.CollectorRegistrationManager
import com.quavenor.collector.state.{CollectorControl, CollectorStateMachine, OfflineException, TransmitterShutdownException}
import com.quavenor.scala.collector.ApacheHttpClient._
import com.quavenor.util.log.Logging
import org.apache.avro.util.Utf8
import org.apache.commons.io.IOUtils
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.{ByteArrayEntity, ContentType}
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.util.EntityUtils
import org.digitalresearch.avrox.messaging.{MessagingContext, ReceiverPiggybackTransmitter}

import scala.jdk.CollectionConverters._

/**
 * Sends each frame as one POST to `<base>/receiver/v1/collector`, with the collector's credential
 * headers. The body is the frame compressed (zstd or deflate, as `ZstdCompressionEnabled` says), or
 * the bytes as given when the context's meta marks them "compressed" (then "preEncodingLength" is
 * the uncompressed size, and the encoding is the one they were written in: zstd by its frame magic,
 * else deflate). A 200 answer may carry frames for the collector, each as a list of
 * buffers (4-byte big-endian length, bytes) ended by a zero length; they go to
 * responseMessageReceiver. A 500 throws InternalErrorException; a failed connection or a 503 is
 * retried `offline.numRetries` times, then the collector goes offline (OfflineException).
 */
class CommonsHTTPTransmitter(receiverUrls: ReceiverUrls,
                             registrationManager: CollectorRegistrationManager,
                             collectorControl: CollectorControl,
                             compressRequests: Boolean,
                             acceptResponseEncoding: Boolean) extends ReceiverPiggybackTransmitter with Logging {

  private val preEncodingLengthKey = new Utf8("preEncodingLength")
  private val compressedKey = new Utf8("compressed")

  @volatile private var client: CloseableHttpClient = newClient()

  private def newClient() = createHttpClient(120 * 1000, 30 * 1000)

  def start(): Unit = synchronized {
    if (client == null) client = newClient()
  }

  def stop(): Unit = synchronized {
    if (client != null) client.close()
    client = null
  }

  def writeBuffers(context: MessagingContext, buffers: java.util.List[ByteBuffer]): Unit = {
    val out = new ByteArrayOutputStream()
    buffers.asScala.foreach { b =>
      val bytes = new Array[Byte](b.remaining)
      b.duplicate().get(bytes)
      out.write(bytes)
    }
    writeArray(context, out.toByteArray)
  }

  def writeArray(context: MessagingContext, frame: Array[Byte]): Unit = {
    val meta = context.getMessageMeta
    def metaString(key: Utf8) = Option(meta.get(key)).map(b => UTF_8.decode(b.duplicate()).toString)
    val zstdOn = ZstdCompressionEnabled.get
    val (body, encoding, length) =
      if (metaString(compressedKey).contains("true")) {
        (frame, Some(if (CommonsHTTPTransmitter.isZstd(frame)) zstd else deflate),
          metaString(preEncodingLengthKey).getOrElse(frame.length.toString))
      } else if (compressRequests) {
        (compress(frame, zstdOn), Some(if (zstdOn) zstd else deflate), frame.length.toString)
      } else (frame, None, frame.length.toString)

    val creds = registrationManager.credentials(Collector.MAIN_CREDENTIAL_ALIAS)
      .getOrElse(throw new OfflineException("The collector has no credentials yet"))
    val request = new HttpPost(receiverUrls.currentReceiverUrl)
    request.addHeader(collectorIdHeader, creds.credentialId)
    request.addHeader(collectorPrivateKeyHeader, creds.credentialKey)
    request.addHeader(collectorJvmId, CollectorRegistrationManager.JvmId)
    request.addHeader(preEncodingContentLengthHeader, length)
    encoding.foreach(request.addHeader(contentEncodingHeader, _))
    if (acceptResponseEncoding) request.addHeader(acceptEncodingHeader, s"$zstd, $deflate")
    request.setEntity(new ByteArrayEntity(body, ContentType.APPLICATION_OCTET_STREAM))

    val answer = post(request, 0)
    if (answer.nonEmpty) {
      readFrames(answer).foreach(f => Option(responseMessageReceiver).foreach(_.dispatch(f)))
    }
  }

  private def post(request: HttpPost, retry: Int): Array[Byte] = {
    val c = client
    if (c == null) throw new TransmitterShutdownException
    val result: Either[String, Array[Byte]] = try {
      val response = c.execute(request)
      try {
        val status = response.getStatusLine.getStatusCode
        status match {
          case 200 =>
            val entity = response.getEntity
            if (entity == null) Right(Array.empty[Byte])
            else {
              val in = decoded(entity.getContent, Option(response.getFirstHeader(contentEncodingHeader)).map(_.getValue))
              try Right(IOUtils.toByteArray(in)) finally in.close()
            }
          case 500 => throw new InternalErrorException(Option(response.getEntity).map(EntityUtils.toString).getOrElse(""))
          case 503 => Left("the receiver answered 503")
          case other => throw new HttpException(other, Option(response.getEntity).map(EntityUtils.toString).getOrElse(""))
        }
      } finally response.close()
    } catch {
      case e: IOException => Left(e.toString)
    }
    result match {
      case Right(answer) => answer
      case Left(reason) if retry < CommonsHTTPTransmitterOfflineRetries.get =>
        warn(s"Sending to ${request.getURI} failed ($reason), retry ${retry + 1}")
        Thread.sleep(CommonsHTTPTransmitterSleepBeforeRetriesMillis.get)
        post(request, retry + 1)
      case Left(reason) =>
        if (collectorControl != null && CollectorStateMachine.offlineTransittable) collectorControl.offline
        throw new OfflineException(s"Unable to send to ${request.getURI}: $reason")
    }
  }

  private def compress(bytes: Array[Byte], zstdOn: Boolean): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    val stream = if (zstdOn) new ZstdOutputStreamNoFinalizer(out, ZstdCompressionLevel.get)
    else new DeflaterOutputStream(out) // its own default-level Deflater, ended on close
    stream.write(bytes)
    stream.close()
    out.toByteArray
  }

  private def decoded(in: InputStream, encoding: Option[String]): InputStream = encoding match {
    case Some(`zstd`) => new ZstdInputStreamNoFinalizer(in)
    case Some(`deflate`) => new InflaterInputStream(in)
    case _ => in
  }

  private def readFrames(answer: Array[Byte]): List[java.util.List[ByteBuffer]] = {
    val in = new DataInputStream(new ByteArrayInputStream(answer))
    def frame(): java.util.List[ByteBuffer] = {
      val buffers = new java.util.ArrayList[ByteBuffer]()
      var length = in.readInt()
      while (length > 0) {
        val bytes = new Array[Byte](length)
        in.readFully(bytes)
        buffers.add(ByteBuffer.wrap(bytes))
        length = in.readInt()
      }
      buffers
    }
    val frames = List.newBuilder[java.util.List[ByteBuffer]]
    while (in.available > 0) frames += frame()
    frames.result()
  }
}

object CommonsHTTPTransmitter {
  /** Whether the bytes begin with a zstd frame's magic number (0xFD2FB528, little-endian). */
  def isZstd(bytes: Array[Byte]): Boolean =
    bytes.length >= 4 && bytes(0) == 0x28.toByte && bytes(1) == 0xB5.toByte && bytes(2) == 0x2F.toByte && bytes(3) == 0xFD.toByte
}
