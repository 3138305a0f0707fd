/*
 * Defines the task message handed to a collector: it names the customer, collector and source,
 * carries one of several detail payloads, and exposes its send time and customer for lag tracking.
 * The details trait is sealed, so every payload variant is declared here. A separate object
 * identifier renders itself as a colon-separated string that its companion parses back.
 */
package com.quavenor.collector.canonical.thirdparty

import java.io.ByteArrayInputStream

import com.quavenor.interchange.messages.LagTrackable
import com.quavenor.interchange.types.{CollectorId, SourceId}
import com.quavenor.util.types.CustomerId

case class CollectionTask(customerId: CustomerId,
                          collectorId: CollectorId,
                          sourceId: SourceId,
                          info: CollectionTaskDetails,
                          sendTime: Long) extends LagTrackable[CustomerId] {
  /**
   * Every task reports the same id of -1, whatever its content.
   */
  def id = -1L

  override def trackableId: CustomerId = customerId

  /**
   * Lag is measured from the sender-supplied sendTime, not from when the task arrives.
   */
  def receiptTimeForLag = sendTime
}

sealed trait CollectionTaskDetails

case class GlobalObjectKey(customerId: Long,
                           bladeId: Long,
                           key: String) {
  /**
   * Prints only the key, so keys for different customers or blades print alike.
   */
  override def toString = s"$key"
}

case class DownloadObjectTaskDetails(key: GlobalObjectKey,
                                     lastModified: Long,
                                     var position: Option[String] = None,
                                     size: Option[Long] = None,
                                     bucketName: Option[String] = None,
                                     archiveJobName: Option[String] = None,
                                     storageClass: Option[String] = None) extends CollectionTaskDetails {
  override def toString = s"$key"
}

case class GetEventFromNotificationTaskDetails(headers: Map[String, String],
                                               content: String) extends CollectionTaskDetails {
  override def toString = s"$content"

  /**
   * getBytes with no argument encodes using the platform default charset.
   */
  def toByteArrayInputStream = new ByteArrayInputStream(content.getBytes)
}

case class CountTaskDetails(count: Int,
                            postfix: String,
                            sleepTime: Int,
                            var idx: Int,
                            var blocking: Boolean,
                            var lastModified: Long,
                            id: String)
  extends CollectionTaskDetails {
  override def toString = s"$id"
}

trait CollectionTaskable {

  val info: CollectionTaskDetails

}

case class S3ObjectId(key: String,
                      version: Option[String] = None,
                      eTag: String = "") {

  /**
   * A None version prints as "null", which fromString reads back as None.
   */
  override def toString = key + ":" + version.getOrElse("null") + ":" + eTag

}

object S3ObjectId {

  // Parses the "key:version:eTag" form, splitting on the last two colons.
  def fromString(string: String) = {
    // Input needs at least two colons, or substring throws; for "a:b:v1:e" this yields eTag "e",
    // version "v1" and key "a:b", so colons inside the key survive.
    val lastColon = string.lastIndexOf(":")
    val md5 = string.substring(lastColon + 1)
    val keyVersion = string.substring(0, lastColon)
    val secondLastColon = keyVersion.lastIndexOf(":")
    val version = keyVersion.substring(secondLastColon + 1)
    // An empty or "null" version field maps to None.
    val versionOption = if (version.isEmpty || version == "null") None else Some(version)
    val key = keyVersion.substring(0, secondLastColon)
    S3ObjectId(key, versionOption, md5)
  }

}
