package com.quavenor.collector.canonical.reflect.samples

import com.quavenor.collector.canonical.ArchiveRefType.ArchiveRefType
import com.quavenor.collector.canonical._
import com.quavenor.collector.canonical.thirdparty.{ CollectionServiceType, S3BucketAuthentication, S3BucketPathExpression, ThirdPartyLocator, ThirdPartyRef }
import com.quavenor.interchange.types.DataForwardSinkId
import com.quavenor.util.time.TimeSource
import com.quavenor.util.types
import com.quavenor.util.types.{ CustomerId, Metadata, UserId }

import scala.util.Random

trait DataForwardSinkSugar extends TimeSource {

  /**
   * Every generated archive sink shares this single reference.
   */
  val sampleS3ThirdPartyRef = ThirdPartyRef(List(
    ThirdPartyLocator(
      CollectionServiceType.AwsS3ArchiveBucket,
      S3BucketPathExpression("test-bucket", ""),
      S3BucketAuthentication("random-id", "random-key", None))))

  implicit class RichDataForwardSink[T <: DataForwardSink](sink: T) {
    def copy(
      id: DataForwardSinkId = sink.id,
      version: types.Version = sink.version,
      metadata: Option[Metadata] = sink.base.metadata,
      sinkName: String = sink.sinkName,
      customerId: CustomerId = sink.customerId): T = {
      // The cast to T holds only if withBase keeps the concrete sink class.
      sink.withBase(sink.base.copy(
        id = id,
        version = version,
        metadata = metadata,
        sinkName = sinkName,
        customerId = customerId)).asInstanceOf[T]
    }

    /**
     * Prepare this local sink for "creation" on the server. The newly "created" sink is returned;
     * the original is not changed.
     *
     * @param customerId the customerId for the sink
     * @param userId the user initiating the creation
     * @param blankId flag indicating whether the id of "created" sink should be "blank"
     * (equal to [[DataForwardSink.UndefinedSinkId]])
     * @return the copy of this sink ready for creation.
     */
    def forCreation(customerId: CustomerId, userId: Option[UserId] = None, blankId: Boolean = true): T = {
      val newId = if (blankId) DataForwardSink.UndefinedSinkId else sink.id
      // Fresh metadata is made when the id is blanked or was already undefined. A sink keeping a
      // real id keeps its own metadata, which may be None.
      val metadata = Some(newMetadata(userId))
        .filter(_ => blankId || sink.id == DataForwardSink.UndefinedSinkId)
        .orElse(sink.metadata)
      sink.withBase(sink.base.copy(
        id = newId,
        version = DataForwardSink.InitialVersion,
        metadata = metadata,
        customerId = customerId)).asInstanceOf[T]
    }

    /**
     * Prepare this local sink for "update" on the server. The newly "updated" sink is returned;
     * the original is not changed.
     *
     * @param userId the user initiating the update
     * @return the copy of this sink ready for update
     */
    def forUpdate(userId: Option[UserId] = None): T = {
      // Bumps the version by one. Creation fields are carried over, so a sink without metadata
      // fails with IllegalStateException.
      sink.copy(
        version = sink.version.inc,
        metadata = Some(updateMetadata(sink.metadata, userId)))
    }

    /**
     * Returns the wider DataForwardSink type, not T.
     */
    def withVersion(newVersion: types.Version): DataForwardSink = sink.copy(version = newVersion)
  }

  /**
   * A missing user falls back to UndefinedUserId for both creator and updater.
   */
  private def newMetadata(userId: Option[UserId]): Metadata = {
    Metadata(
      now,
      userId.getOrElse(DataForwardSink.UndefinedUserId).id,
      now,
      userId.getOrElse(DataForwardSink.UndefinedUserId).id)
  }

  /**
   * Keeps the creation time and creator; only the update time and user change.
   */
  private def updateMetadata(metadata: Metadata, userId: Option[UserId]): Metadata = {
    Metadata(
      metadata.createdAt,
      metadata.createdBy,
      now,
      userId.getOrElse(DataForwardSink.UndefinedUserId).id)
  }

  private def updateMetadata(metadata: Option[Metadata], userId: Option[UserId]): Metadata = {
    updateMetadata(metadata.getOrElse(throwMissingMetadata()), userId)
  }

  private def throwMissingMetadata(): Nothing = {
    throw new IllegalStateException("Cannot prepare for update if resource lacks metadata")
  }

  def generateRandomSink(customerId: Long = 1000L): DataForwardSink = {
    val customerID = CustomerId(customerId)
    // Picks one of four sink kinds. The remainder stays in 0 to 3 even for Int.MinValue, whose abs
    // is still negative but divisible by 4, so it gives 0.
    math.abs(Random.nextInt()) % 4 match {
      case 0 => generateSyslogDataForwardSink(customerID)
      case 1 => generateRestAPIDataForwardSink(customerID)
      case 2 => generateHitachiDataForwardSink(customerID)
      case 3 => generateArchiveDataForwardSink(customerID)
    }
  }

  def generateSyslogDataForwardSink(customerId: CustomerId) =
    SyslogDataForwardSink(DataForwardSinkBaseProperties(sinkName = randomName(6), customerId = customerId), "UDP", "host", "port", randomName(6))

  def generateRestAPIDataForwardSink(customerId: CustomerId) = RestAPIDataForwardSink(DataForwardSinkBaseProperties(sinkName = randomName(6), customerId = customerId),
    "username", "password", "url", "{RestAPIObjectID}")

  def generateHitachiDataForwardSink(customerId: CustomerId) = HitachiDataForwardSink(DataForwardSinkBaseProperties(sinkName = randomName(6), customerId = customerId),
    "username", "password", "url", "{HitachiObjectID}")

  def generateArchiveDataForwardSink(customerId: CustomerId, archiveRefType: ArchiveRefType = ArchiveRefType.S3BucketDataForwarding, archiveId: Long = 1L) =
    ArchiveDataForwardSink(DataForwardSinkBaseProperties(sinkName = randomName(6), customerId = customerId),
      archiveRefType, archiveId, sampleS3ThirdPartyRef)

  /**
   * Letters and digits only; randomName(6) yields six characters.
   */
  def randomName(len: Int) = Random.alphanumeric.take(len).mkString
}
