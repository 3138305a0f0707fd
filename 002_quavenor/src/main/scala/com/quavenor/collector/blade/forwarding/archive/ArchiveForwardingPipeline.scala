/*
 * Carries forwarded messages for one archive sink through a chain of stages that ends in
 * archiveWriter. Messages from the inherited buffer are keyed per source by messageMapper, batched
 * into files by the disk buffer, gzipped by archiveMapper, dropped by validArchiveFilter when
 * their source is no longer a blade, and then handed to the writer. Queue processors sit between
 * stages so each step runs on its own; they are started downstream first and stopped upstream
 * first. Gzipped files left in the buffer directory from an earlier run go straight into the
 * archive queue during construction, skipping the earlier stages.
 */
package com.quavenor.collector.blade.forwarding.archive

import java.io.File
import java.time.Instant

import com.netflix.config.scala.DynamicProperties
import org.apache.commons.io.FileUtils
import com.quavenor.collector.CollectorProperties
import com.quavenor.collector.archive.{CollectorArchiveObjectKeyPrefix, CollectorArchiveObjectKeyPrefixV1, CollectorArchiveObjectKeyPrefixV2}
import com.quavenor.collector.util.CollectorFileUtils.{getUnzippedFile, gzipAndSaveFile, testIfGzip}
import com.quavenor.collector.blade.BladeManager
import com.quavenor.collector.blade.forwarding._
import com.quavenor.collector.canonical.ForwardFilter
import com.quavenor.collector.input.{MessageForForwarderWithPosition, MessagePileForForwarderWithPosition}
import com.quavenor.collector.processor._
import com.quavenor.interchange.collector.v1.OutboundCollectorProtocol
import com.quavenor.interchange.types.{CollectorId, SourceId}
import com.quavenor.scala.collector.Collector
import com.quavenor.util.pipeline.{Processor, Wire}
import com.quavenor.util.queue.InMemoryLinkedBlockingQueue

import scala.collection.mutable

class ArchiveForwardingPipeline(initialSink: GenericArchiveSink, sinkCacheDir: File,
                                inMemoryCredentialsLookup: InMemoryCredentialsLookup,
                                bladeManager: BladeManager,
                                outboundCollectorProtocol: OutboundCollectorProtocol)
  extends SinkPipeline[MessageForForwarderWithPosition, GenericArchiveSink](
    initialSink, sinkCacheDir, "archive", true, ArchiveProperties.getTimeToFlushToDisk) {

  /**
   * Read on every call, as getMetaPrefix reads the same property on every call.
   */
  private def versionV2 = CollectorProperties.Archive5minIngestion.get

  /**
   * The buffer directory is keyed by sink id, so each sink keeps its own buffered files;
   * markDeleted removes the whole directory.
   */
  private val bufferDir = DiskBufferProcessor.BufferDirectoryName + File.separator + initialSink.id

  /**
   * Groups the pile by source so getMetaPrefix runs once per source rather than once per message;
   * messages with no source id are keyed under SourceId(0). Each key is the rule's S3 prefix
   * (empty when unset), then "v2/" when 5-minute ingestion is on, then the metadata prefix. For
   * example, prefix "logs/" becomes "logs/v2/" followed by the V2 prefix string. The whole pile
   * goes downstream as one queue.
   */
  private val messageMapper = new Processor[MessagePileForForwarderWithPosition, mutable.Queue[BufferMessage[ArchiveMessage]]] {
    override def process(in: Wire[MessagePileForForwarderWithPosition], ref: MessagePileForForwarderWithPosition,
                         outs: Seq[Wire[mutable.Queue[BufferMessage[ArchiveMessage]]]]): Unit = {
      val messages = new mutable.Queue[BufferMessage[ArchiveMessage]]
      ref.messages.groupBy(_.metadata.sourceId).foreach(messagesBySource => {
        val sourceId = messagesBySource._1.getOrElse(SourceId(0L))
        val meta = ArchiveForwardingPipeline.getMetaPrefix(sourceId)
        messagesBySource._2.foreach(message => {
          val prefixV1 = message.metadata.forwardingRuleParameters.getOrElse(ForwardFilter.ParametersKey.S3Prefix, "")
          val prefix = if (versionV2) {
            prefixV1 + "v2/"
          } else {
            prefixV1
          }
          messages.enqueue(BufferMessage(prefix + meta, ArchiveMessage(message), message.metadata.messageCharset))
        })
      })
      send(messages)
    }
  }

  /**
   * Writes mapped messages into files under bufferDir, closing a file when the cloud flush time
   * passes or the maximum byte length is reached; its clearMappedBufferId callback is handed to
   * archiveWriter.
   */
  private val diskBuffer = new JsonDiskBufferProcessor[ArchiveMessage](ArchiveProperties.getTimeToFlushToCloud,
    ArchiveProperties.getMaxFileLengthInBytes, bufferDir,
    CollectorProperties.WildCardInputsHandlerThreadsUpperBound.get())

  private val bufferQueue = new QueueProcessor[FileWrapper]("buffer-" + initialSink.id,
    new InMemoryLinkedBlockingQueue[FileWrapper](Int.MaxValue, true))

  /**
   * Gzips each buffered file and records its size before compression, read from the original file
   * before that file is removed. A failed gzip throws; a failed delete is only logged, and the
   * gzip is still sent. Files already gone are skipped with a log line.
   */
  private val archiveMapper = new Processor[FileWrapper, GzipFileWithSize]() {
    override def process(in: Wire[FileWrapper], ref: FileWrapper, outs: Seq[Wire[GzipFileWithSize]]): Unit = {
      if (ref.file.exists) {
        val gzippedFile = gzipAndSaveFile(ref.file).getOrElse(throw new RuntimeException("Unable to gzip the file " + ref.file.getName))
        val uncompressedSize = FileUtils.sizeOf(ref.file)
        val gzipFileWithSize = GzipFileWithSize(FileWrapper(gzippedFile, ref.actualNameWithoutExtension), uncompressedSize)
        if (!ref.file.delete) {
          info("Unable to delete " + ref.file.getName);
        }
        send(gzipFileWithSize)
      } else {
        info("Couldn't write " + ref.file.getName + " to " + sink + " as it no longer exists")
      }
    }
  }

  private val archiveQueue = new QueueProcessor[GzipFileWithSize]("archive-" + initialSink.id,
    new InMemoryLinkedBlockingQueue[GzipFileWithSize](Int.MaxValue, true), 10)

  /**
   * Derives the source id from the gzip's key name and checks it against the current blade ids.
   * Those ids are rebuilt for each file, so a removed source is noticed at once. Archives for a
   * missing source are deleted instead of being passed on.
   */
  private val validArchiveFilter = new Processor[GzipFileWithSize, GzipFileWithSize]() {
    override def process(in: Wire[GzipFileWithSize], ref: GzipFileWithSize, outs: Seq[Wire[GzipFileWithSize]]): Unit = {
      val sourceId = CollectorArchiveObjectKeyPrefix(ref.gzipFile.actualNameWithoutExtension).get.sourceId
      val bladesSet = bladeManager.blades.map(x => x.id).toSet
      debug("SourceId of the archive is " + sourceId)
      debug("List of all available sources: " + bladesSet)
      if (bladesSet.contains(sourceId)) {
        send(ref)
      } else {
        info("Ignoring " + ref.gzipFile.file.getName + " as source no longer not exists")
        if (!ref.gzipFile.file.delete()) {
          info("Unable to delete " + ref.gzipFile.file.getName);
        }
      }
    }
  }

  private val archiveWriter = ArchiveWriter(initialSink, inMemoryCredentialsLookup, outboundCollectorProtocol, diskBuffer.clearMappedBufferId)

  // The directory must exist before the leftover scan below, because File.listFiles returns null
  // for a path that is not a directory.
  FileUtils.forceMkdir(new File(bufferDir))

  // Add files in case there were any leftovers from before
  new File(bufferDir).listFiles.filter(_.getName.endsWith(ArchiveForwardingPipeline.ArchiveExtension)).foreach(file => {
    // Each leftover gzip is unzipped only to measure its uncompressed size; the gzip itself is
    // queued and the unzipped copy is deleted. Files that cannot be unzipped stay in place and are
    // not queued.
    getUnzippedFile(file) match {
      case Some(unzippedFile: File) =>
        archiveQueue.process(null /* evil */ , GzipFileWithSize(FileWrapper(file, diskBuffer.getActualNameWithoutExtension(file)),
          FileUtils.sizeOf(unzippedFile)), null /* evil */)
        if (!unzippedFile.delete) {
          info("Unable to delete " + unzippedFile.getName);
        }
      case None =>
    }
  })

  connect(buffer, messageMapper)
  connect(messageMapper, diskBuffer)
  connect(diskBuffer, bufferQueue)
  connect(bufferQueue, archiveMapper)
  connect(archiveMapper, archiveQueue)
  connect(archiveQueue, validArchiveFilter)
  connect(validArchiveFilter, archiveWriter)

  // The downstream queues start before the disk buffer that feeds them.
  archiveQueue.start()
  bufferQueue.start()
  diskBuffer.start()

  /**
   * After the base pipeline switches, the writer receives the new sink wrapped as an
   * S3ArchiveSink.
   */
  override def reconfigure(newSink: GenericArchiveSink): Unit = {
    super.reconfigure(newSink)
    archiveWriter.reconfigure(new S3ArchiveSink(newSink))
  }

  /**
   * Also removes this sink's buffer directory, along with any unsent batches and gzips in it.
   */
  override def markDeleted(): Unit = {
    super.markDeleted()
    FileUtils.deleteQuietly(new File(bufferDir))
  }

  /**
   * After the base pipeline stops, the stages stop from the upstream disk buffer toward the
   * archive queue.
   */
  override def stop(): Unit = {
    super.stop()
    diskBuffer.stop()
    bufferQueue.stop()
    archiveQueue.stop()
  }
}

private object ArchiveForwardingPipeline extends DynamicProperties {
  private[archive] val ArchiveExtension = ".gzip"

  /**
   * Builds the time- and source-based part of the object key from the current instant, falling
   * back to deployment "prod" and collector id 0 when these are unset. The V2 or V1 format is
   * chosen by the same property that versionV2 reads.
   */
  private[archive] def getMetaPrefix(sourceId: SourceId) = {
    if (CollectorProperties.Archive5minIngestion.get) {
      new CollectorArchiveObjectKeyPrefixV2(
        Instant.now,
        Collector.deploymentName.getOrElse("prod"),
        Collector.collectorId.getOrElse(CollectorId(0)).id,
        sourceId
      ).toString
    } else {
      val archiveObjectKeyPrefix = new CollectorArchiveObjectKeyPrefixV1(
        Instant.now,
        Collector.deploymentName.getOrElse("prod"),
        Collector.collectorId.getOrElse(CollectorId(0)).id,
        sourceId
      )
      archiveObjectKeyPrefix.toString
    }
  }
}

/**
 * Runs testIfGzip on the file whenever an instance is built, including the leftovers queued at
 * start-up.
 */
case class GzipFileWithSize(gzipFile: FileWrapper, uncompressedSize: Long) {
  testIfGzip(gzipFile.file)
}
