/*
 * Converts a collection task and each type nested in it between the Scala model and the generated
 * Avro records, in both directions. Every model type has a toAvro and fromAvro overload pair. The
 * task-level pair picks the detail overload by matching on the runtime class of info. The detail
 * converters then call the key, map and string conversions. Empty Scala options travel as nulls,
 * and Avro strings are read back through toString. TimeSource is mixed in so decoding can compute
 * a replacement send time.
 */
package com.quavenor.collector.canonical.avro

import com.quavenor.collector.canonical.thirdparty._
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource
import com.quavenor.util.time.TimeConstants._
import scala.jdk.CollectionConverters._

trait CollectionTaskProtocolAvroConverters extends TimeSource with Logging {

  def toAvro(task: CollectionTask): CollectionTaskAvro = {
    val result = CollectionTaskAvro.newBuilder()
    result.setCustomerId(task.customerId)
    result.setSourceId(task.sourceId)
    result.setCollectorId(task.collectorId)
    // The match covers three detail subtypes. A new subtype needs a case here and in fromAvro, or
    // the match throws MatchError at runtime.
    result.setInfo(task.info match {
      case downloadObject: DownloadObjectTaskDetails => toAvro(downloadObject)
      case countTaskDetails: CountTaskDetails => toAvro(countTaskDetails)
      case getEventFromNotification: GetEventFromNotificationTaskDetails => toAvro(getEventFromNotification)
    })
    result.setSendTime(task.sendTime)
    result.build()
  }

  /**
   * The first four arguments are positional, so they must follow the CollectionTask constructor
   * order: customer, collector, source, then info. This differs from the setter order in toAvro.
   */
  def fromAvro(avro: CollectionTaskAvro): CollectionTask = CollectionTask(
    avro.getCustomerId,
    avro.getCollectorId,
    avro.getSourceId,
    avro.getInfo match {
      case downloadObject: DownloadObjectTaskDetailsAvro => fromAvro(downloadObject)
      case countTaskDetails: CountTaskDetailsAvro => fromAvro(countTaskDetails)
      case getEventFromNotification: GetEventFromNotificationTaskDetailsAvro => fromAvro(getEventFromNotification)
    },
    // A send time of -1 falls back to one minute ago
    sendTime = avro.getSendTime match {
      case x if x == -1 =>
        ago(1 minutesAsMs)
      case x => x
    }
  )

  /**
   * Each None becomes null in the Avro record. Size is boxed to java.lang.Long first because
   * orNull needs a reference type: Some(42L) gives Long 42, and None gives null.
   */
  def toAvro(info: DownloadObjectTaskDetails): DownloadObjectTaskDetailsAvro = new DownloadObjectTaskDetailsAvro(
    toAvro(info.key),
    info.lastModified,
    info.position.orNull,
    info.size.map(java.lang.Long.valueOf).orNull,
    info.archiveJobName.orNull,
    info.bucketName.orNull
  )

  /**
   * Option(...) turns each null field back into None, so an empty option survives the round trip
   * through null.
   */
  def fromAvro(avro: DownloadObjectTaskDetailsAvro): DownloadObjectTaskDetails = DownloadObjectTaskDetails(
    key = fromAvro(avro.getKey),
    lastModified = avro.getLastModified,
    position = Option(avro.getPosition).map(_.toString),
    size = Option(avro.getSize).map(x => x),
    archiveJobName = Option(avro.getArchiveJobName).map(_.toString),
    bucketName = Option(avro.getBucketName).map(_.toString)
  )

  def toAvro(info: CountTaskDetails): CountTaskDetailsAvro = {
    val result = CountTaskDetailsAvro.newBuilder()
    result.setCount(info.count)
    result.setBlocking(info.blocking)
    result.setId(info.id)
    result.setIdx(info.idx)
    result.setLastModified(info.lastModified)
    result.setPostfix(info.postfix)
    result.setSleepTime(info.sleepTime)
    result.build()
  }

  /**
   * The positional order (count, postfix, sleepTime, idx, blocking, lastModified, id) must match
   * the CountTaskDetails parameters, not the setter order used in toAvro.
   */
  def fromAvro(avro: CountTaskDetailsAvro): CountTaskDetails = CountTaskDetails(
    avro.getCount,
    avro.getPostfix.toString,
    avro.getSleepTime,
    avro.getIdx,
    avro.getBlocking,
    avro.getLastModified,
    avro.getId.toString
  )

  def toAvro(info: GetEventFromNotificationTaskDetails): GetEventFromNotificationTaskDetailsAvro = {
    val result = GetEventFromNotificationTaskDetailsAvro.newBuilder()
    // Both key and value are cast to CharSequence so the pairs fit the Avro map type before asJava
    // wraps them.
    result.setHeaders(info.headers.map(kv => (kv._1.asInstanceOf[CharSequence], kv._2.asInstanceOf[CharSequence])).asJava)
    result.setContent(info.content)
    result.build()
  }

  /**
   * Keys, values and content are turned into Strings with toString, because Avro may hand back
   * Utf8 instances rather than Strings.
   */
  def fromAvro(avro: GetEventFromNotificationTaskDetailsAvro): GetEventFromNotificationTaskDetails = GetEventFromNotificationTaskDetails(
    avro.getHeaders.asScala.map(kv => (kv._1.toString, kv._2.toString)).toMap,
    avro.getContent.toString
  )

  def toAvro(key: GlobalObjectKey): GlobalObjectKeyAvro = new GlobalObjectKeyAvro(key.customerId, key.bladeId, key.key)
  def fromAvro(key: GlobalObjectKeyAvro): GlobalObjectKey = GlobalObjectKey(
    key.getCustomerId,
    key.getBladeId,
    key.getKey.toString
    )

  /**
   * The cast boxes each Int, so Map("a" -> 1) becomes a Java map from "a" to Integer 1.
   */
  def toAvro(map: Map[String, Int]): java.util.Map[CharSequence, java.lang.Integer] = {
    map.map {case (k,v) => k.asInstanceOf[CharSequence] -> v.asInstanceOf[java.lang.Integer]}.asJava
  }

  /**
   * The ascription (v: Int) unboxes each Integer, and a null value throws NullPointerException
   * here.
   */
  def fromAvro(map: java.util.Map[CharSequence, java.lang.Integer]): Map[String, Int] = {
    map.asScala.map {case (k,v) => k.toString -> (v: Int)}.toMap
  }
}
