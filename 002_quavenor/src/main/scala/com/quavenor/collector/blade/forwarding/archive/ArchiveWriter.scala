/*
 * Uploads gzip archive files to S3 as a pipeline stage, then reports the forwarded byte count and
 * deletes the local file. The abstract writer fixes the per-file order in `process`: it checks
 * that the file exists, calls the subclass upload, runs the callback, reports bytes and deletes
 * the file. The S3 writer keeps its credentials and `TransferManager` under a lock and rebuilds
 * them whenever the sink's credentials change, both on `reconfigure` and before every upload. When
 * a role-based token expires, it clears the cached credentials and the lookup entry and rethrows,
 * so the next upload fetches fresh credentials and builds a new client.
 */
package com.quavenor.collector.blade.forwarding.archive

import java.io.File

import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicSessionCredentials, DefaultAWSCredentialsProviderChain}
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.{AmazonS3, AmazonS3Client, AmazonS3ClientBuilder}
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.amazonaws.services.s3.transfer.{TransferManager, TransferManagerBuilder}
import com.quavenor.collector.blade.forwarding.{ArchiveSink, GenericArchiveSink, S3ArchiveSink}
import com.quavenor.collector.canonical.thirdparty.{AWSRoleBasedAuthentication, CollectionServiceType, NoAuthentication, S3BucketAuthentication}
import com.quavenor.collector.processor.FileWrapper
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{Processor, Wire}
import com.quavenor.collector.util.CollectorFileUtils
import com.quavenor.interchange.collector.v1.{ForwardingDestination, OutboundCollectorProtocol}

sealed abstract class ArchiveWriter[T <: ArchiveSink](initialSink: T,
                                                      outboundCollectorProtocol: OutboundCollectorProtocol,
                                                      forwardingDestination: ForwardingDestination,
                                                      onWriteToCloud: (File) => Unit)
  extends Processor[GzipFileWithSize, Unit] with Logging {

  /**
   * Volatile so that a sink swapped in by `reconfigure` on one thread is seen by threads running
   * `process`.
   */
  @volatile
  protected var sink: T = initialSink

  /**
   * The sink is replaced before the client is rebuilt, because `createCloudClient` reads
   * credentials from the current sink.
   */
  def reconfigure(sink: ArchiveSink): Unit = {
    this.sink = sink.asInstanceOf[T]
    createCloudClient()
  }

  protected def createCloudClient(): Unit

  protected def writeToCloud(fileWrapper: FileWrapper): Unit

  /**
   * The callback, byte report and delete run only if `writeToCloud` returns normally, so a failed
   * upload leaves the file on disk. The report uses the uncompressed size, not the gzip size.
   */
  final override def process(in: Wire[GzipFileWithSize], ref: GzipFileWithSize, outs: Seq[Wire[Unit]]): Unit = {
    info(s"Writing ${ref.gzipFile.file.getName} to $sink")
    if (ref.gzipFile.file.exists()) {
      writeToCloud(ref.gzipFile)
      onWriteToCloud(ref.gzipFile.file)
      outboundCollectorProtocol.sendBytesCountForwardedToArchive(ref.uncompressedSize, forwardingDestination)
      if (!ref.gzipFile.file.delete()) info(s"Unable to delete ${ref.gzipFile.file.getName}")
    } else {
      info(s"Couldn't write ${ref.gzipFile.file.getName} to $sink as it no longer exists")
    }
  }
}

object ArchiveWriter {
  def apply(sink: GenericArchiveSink, inMemoryCredentialsLookup: InMemoryCredentialsLookup,
            outboundCollectorProtocol: OutboundCollectorProtocol, onWriteToCloud: (File) => Unit): ArchiveWriter[_] = {

    // The writer type is chosen from the service type of the sink's first resource.
    sink.thirdPartyRef.resources.head.serviceType match {
      case CollectionServiceType.AwsS3ArchiveBucket =>
        new S3ArchiveWriter(new S3ArchiveSink(sink), inMemoryCredentialsLookup, outboundCollectorProtocol, onWriteToCloud)
    }
  }
}

private[archive] class S3ArchiveWriter(initialSink: S3ArchiveSink, inMemoryCredentialsLookup: InMemoryCredentialsLookup,
                                       outboundCollectorProtocol: OutboundCollectorProtocol, onWriteToCloud: (File) => Unit)
  extends ArchiveWriter[S3ArchiveSink](initialSink, outboundCollectorProtocol, ForwardingDestination.S3, onWriteToCloud) {

  import S3ArchiveWriter._

  /**
   * Guards the credential fields and the client swap in `createCloudClient`.
   */
  private val lock = new Object()
  /**
   * Credentials of the current client, compared with each fresh parse to detect a change.
   */
  private var accessKeyId: String = _
  private var accessSecretKey: String = _
  private var region: Option[String] = None
  private var sessionToken: Option[String] = None

  private var transferManager: TransferManager = _
  /**
   * True while the client comes from the default provider chain, so the first parse that yields
   * sink credentials forces a rebuild.
   */
  private var defaultChainClient = false

  // Parse the authentication once at construction; any failure here is ignored.
  try {
    parseAuth
  }
  catch {
    case _: Exception =>
  }

  override protected def writeToCloud(fileWrapper: FileWrapper): Unit = {
    // The bucket name and the auth type checked on expiry come from this one snapshot, even if
    // `reconfigure` runs mid-upload.
    val sink = this.sink
    createCloudClient()

    try {
      val file: File = fileWrapper.file
      // The key is the name without extension, then `_` and this delta, then the file name from
      // its first dot. For example, creation at 1000 and modification at 61000 with file
      // `a.log.gz` gives `<name>_60000.log.gz`.
      val deltaTime: Long = file.lastModified - CollectorFileUtils.getCreationTime(file)
      val upload = transferManager.upload(sink.bucketName,
        s"${fileWrapper.actualNameWithoutExtension}_$deltaTime${file.getName.substring(file.getName.indexOf('.'))}",
        file)
      // Blocks until the upload finishes, so `process` deletes the file only afterwards.
      upload.waitForCompletion()
    } catch {
      // Clearing the cache makes the next `createCloudClient` see a difference and rebuild.
      // Rethrowing keeps `process` from running the callback or deleting the file.
      case e: AmazonS3Exception if e.getErrorCode == "ExpiredToken" =>
        sink.authentication match {
          case awsRoleBasedAuthentication: AWSRoleBasedAuthentication =>
            this.accessKeyId = null
            this.accessSecretKey = null
            this.region = None
            this.sessionToken = None
            inMemoryCredentialsLookup.invalidate(awsRoleBasedAuthentication.roleARN)
            throw e
        }
    }
  }

  override protected def createCloudClient(): Unit = {
    lock.synchronized {
      parseAuth match {
        case Some(sinkAuth: SinkAuth) =>
          // Rebuilds if the client came from the default chain or if any of the four values
          // differ, such as an unchanged key with a refreshed session token.
          if (defaultChainClient || !(sinkAuth.accessKeyId == accessKeyId && sinkAuth.accessSecretKey == accessSecretKey
            && sinkAuth.region == region && sinkAuth.sessionToken == sessionToken)) {
            defaultChainClient = false
            this.accessKeyId = sinkAuth.accessKeyId
            this.accessSecretKey = sinkAuth.accessSecretKey
            this.region = sinkAuth.region
            this.sessionToken = sinkAuth.sessionToken
            replaceTransferManager(createTransferManager(createS3Client(accessKeyId, accessSecretKey, region, sessionToken)))
          }
        // Without sink auth, one default-chain client is built and then reused, as uploads on other
        // threads may still run on it.
        case None =>
          if (!defaultChainClient) {
            defaultChainClient = true
            replaceTransferManager(createTransferManager(createS3Client()))
          }
      }
    }
  }

  /**
   * The new manager is installed before the old one is shut down. Passing `true` to `shutdownNow`
   * also shuts down the old S3 client.
   */
  private def replaceTransferManager(next: TransferManager): Unit = {
    val previous = transferManager
    transferManager = next
    if (previous != null) previous.shutdownNow(true)
  }

  /**
   * Role-based credentials are looked up by sink id on every call. Static keys carry no session
   * token. Auth types other than the three matched throw.
   */
  private def parseAuth: Option[SinkAuth] = {
    sink.authentication match {
      case config: S3BucketAuthentication => Some(SinkAuth(config.awsId, config.awsKey, config.region, None))
      case config: AWSRoleBasedAuthentication => {
        val region = config.region
        val awsCredentials = inMemoryCredentialsLookup.getAwsCredentialsBySinkId(sink.id)
        Some(SinkAuth(awsCredentials.getAWSAccessKeyId, awsCredentials.getAWSSecretKey, region, Some(awsCredentials.getSessionToken)))
      }
      case _: NoAuthentication => None
      case _ => throw new RuntimeException("Invalid Auth Type")
    }
  }
}

private object S3ArchiveWriter {
  /**
   * Falls back to the SDK default region when none is set. Global bucket access lets the client
   * reach buckets outside that region.
   */
  private[archive] def createS3Client(keyId: String, secretKey: String, region: Option[String], sessionToken: Option[String]): AmazonS3 = {
    AmazonS3Client.builder()
      .withRegion(region.getOrElse(Regions.DEFAULT_REGION.getName))
      .withCredentials(new AWSStaticCredentialsProvider(new BasicSessionCredentials(keyId, secretKey, sessionToken.orNull)))
      .withForceGlobalBucketAccessEnabled(true)
      .build()
  }

  private[archive] def createS3Client(): AmazonS3 = {
    AmazonS3ClientBuilder.standard().withCredentials(new DefaultAWSCredentialsProviderChain).build()
  }

  private[archive] def createTransferManager(amazonS3: AmazonS3): TransferManager =
    TransferManagerBuilder.standard().withS3Client(amazonS3).build()
}

/**
 * Case-class equality lets `createCloudClient` compare each field with the cached values.
 */
case class SinkAuth(accessKeyId: String, accessSecretKey: String, region: Option[String], sessionToken: Option[String])
