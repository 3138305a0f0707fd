/*
 * Collects queued messages into per-bufferId files on disk, and passes each file downstream as a
 * FileWrapper once it grows past a size limit or gets older than a time limit. process hands each
 * batch to a fixed thread pool. Each pool thread writes under its own bufferNum slot, and a
 * concurrent map keyed by (bufferId, bufferNum) holds the file still open for appends. A periodic
 * task flushes files that are too old and deletes the oldest ones when the directory goes over a
 * disk cap. File names carry a random mapped id, which per-slot auto-saved properties files map
 * back to the real bufferId, so buffer files left on disk are picked up again on startup.
 */
package com.quavenor.collector.processor

import java.io.{File, FileOutputStream}
import java.util.UUID
import java.util.concurrent.{ConcurrentHashMap, CopyOnWriteArrayList, Executors, TimeUnit}

import com.fasterxml.jackson.annotation.{JsonAutoDetect, PropertyAccessor}
import com.fasterxml.jackson.core.util.MinimalPrettyPrinter
import com.fasterxml.jackson.core.{JsonEncoding, JsonGenerator, Version}
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.{JsonSerializer, ObjectMapper, SerializerProvider}
import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.processor.DiskBufferProcessor.File.getMappedBufferIdAndBufferNum
import com.quavenor.collector.util.CollectorFileUtils
import com.quavenor.util.concurrent.{NamedThreadFactory, ScheduledThreadPoolVariableRateExecutor}
import com.quavenor.util.io.SizeConstants._
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{Processor, Wire}
import com.quavenor.util.time.TimeConstants._
import org.apache.commons.configuration2.builder.{FileBasedBuilderParametersImpl, FileBasedConfigurationBuilder}
import org.apache.commons.configuration2.sync.ReadWriteSynchronizer
import org.apache.commons.configuration2.{FileBasedConfiguration, PropertiesConfiguration}
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.StringUtils

import scala.collection.mutable

/**
 * Subclasses supply only writeToFile; every other step of buffering, flushing and freeing space
 * lives here.
 */
abstract class DiskBufferProcessor[T](maxBufferTimeInMillis: () => Long,
                                      maxBufferSizeInBytes: () => Long,
                                      bufferDir: String,
                                      numberOfThreads: Int)
  extends Processor[mutable.Queue[BufferMessage[T]], FileWrapper] with Logging {

  /**
   * A single thread runs both the age-based flush and the space cleanup, so those two steps never
   * overlap each other.
   */
  private val periodicBufferFlusherExecutor = new ScheduledThreadPoolVariableRateExecutor(1, NamedThreadFactory.ofNonDaemonThreads("periodic-buffer-flusher"))
  /**
   * The trailing number in each pool thread's name becomes that thread's bufferNum in
   * flushMessagesToDisk.
   */
  private val bufferFlusherExecutor = Executors.newFixedThreadPool(numberOfThreads, NamedThreadFactory.ofNonDaemonThreads("buffer-flusher"))
  /**
   * Copy-on-write, so the iteration in flushOldBuffers keeps going while pool threads add or
   * remove files.
   */
  private val unFlushedFiles = new CopyOnWriteArrayList[File]()
  /**
   * Removing an entry claims the right to flush or delete its file; compute and remove on the same
   * key are atomic, so only one thread wins.
   */
  private val bufferDetailsToUnFlushedFileMapping = new ConcurrentHashMap[BufferDetails, File](16, 0.75f, numberOfThreads)

  FileUtils.forceMkdir(new File(bufferDir))

  /**
   * One properties file per slot, so a thread only adds to its own slot's mappings; auto-save
   * writes each add or clear to disk at once.
   */
  private val bufferIdMappingProperties = (0 until numberOfThreads).map(bufferNum => {
    val bufferIdMappingFile = CollectorFileUtils.createHiddenFile(bufferDir, s"${DiskBufferProcessor.BufferIdMappingFileName}$bufferNum.properties")

    val builder = new FileBasedConfigurationBuilder[FileBasedConfiguration](classOf[PropertiesConfiguration])
      .configure(new FileBasedBuilderParametersImpl().setFile(bufferIdMappingFile).setSynchronizer(new ReadWriteSynchronizer()))

    builder.setAutoSave(true)
    builder.getConfiguration
  })

  // populate unFlushedFiles & bufferDetailsToUnFlushedFileMapping from buffer files already on disk
  {
    // Runs after the mapping properties are loaded, because getBufferDetails reads them.
    new File(bufferDir)
      .listFiles.filter(_.getName.endsWith(DiskBufferProcessor.File.FileExtension))
      .foreach(unFlushedFiles.add)
    // Oldest first, so when two files share BufferDetails, the most recently modified one is the
    // one left in the map.
    unFlushedFiles.sort((file1: File, file2: File) => file1.lastModified.compareTo(file2.lastModified))
    unFlushedFiles.forEach((file: File) => {
      val bufferDetails = getBufferDetails(file)
      bufferDetailsToUnFlushedFileMapping.put(bufferDetails, file)
    })
  }

  /**
   * Called inside ConcurrentHashMap.compute, so writes for one (bufferId, bufferNum) key never run
   * at the same time.
   */
  protected def writeToFile(file: File, messages: List[BufferMessage[T]])

  /**
   * Empty queues are dropped; a non-empty one is drained later on a pool thread, not on the
   * caller's thread.
   */
  override def process(in: Wire[mutable.Queue[BufferMessage[T]]], ref: mutable.Queue[BufferMessage[T]], outs: Seq[Wire[FileWrapper]]) {
    if (ref.nonEmpty) {
      flushMessagesToDiskAsync(ref)
    }
  }

  def start() {
    periodicBufferFlusherExecutor.scheduleWithVariableDelay(new Runnable {
      def run(): Unit = {
        flushOldBuffers()
        tryToFreeUpSpace()
      }

      private def flushOldBuffers(): Unit = {
        unFlushedFiles.iterator.forEachRemaining((file: File) => {
          // Age counts from the file's creation time, so appends don't extend a buffer's life.
          if (System.currentTimeMillis - CollectorFileUtils.getCreationTime(file) >= maxBufferTimeInMillis()) {
            // do nothing if currentUnFlushedFile does not point to the file we have here
            // It means that the file has been flushed by some other Thread
            if (bufferDetailsToUnFlushedFileMapping.remove(getBufferDetails(file)) != null) {
              flushBuffer(file)
            }
          }
        })
      }

      private def tryToFreeUpSpace(): Unit = {
        try {
          var deletedFilesCount = 0
          // Each pass drops at most the oldest buffer file; the limit is read again on every pass
          // because it is a dynamic property.
          while (CollectorFileUtils.sizeOfDirectory(bufferDir) >= DiskBufferProcessor.MemoryManagement.MaxOnDiskBytesAllowed.get) {
            Option(new File(bufferDir).listFiles).foreach(_.filter(_.getName.endsWith(DiskBufferProcessor.File.FileExtension)).sortBy(_.lastModified).headOption.foreach(file => {
              val bufferDetails = getBufferDetails(file)
              val (mappedBufferId, _) = getMappedBufferIdAndBufferNum(file)
              // Only a file still in the map is deleted, so files already sent downstream are left
              // alone.
              if (bufferDetailsToUnFlushedFileMapping.remove(bufferDetails) != null) {
                unFlushedFiles.remove(file)
                if (FileUtils.deleteQuietly(file)) {
                  deletedFilesCount += 1
                }
                // Drops the mapping as well, so the properties file doesn't keep entries for
                // deleted buffers.
                bufferIdMappingProperties(bufferDetails.bufferNum).clearProperty(mappedBufferId)
              }
            }))
          }
          if (deletedFilesCount != 0) {
            warn(s"Deleted $deletedFilesCount to free-up space!")
          }
        } catch {
          // Failures are only logged, and the next scheduled run tries again.
          case e: Exception => debug(e, "Unable to free-up space. Will try in next iteration!")
        }
      }
    }, 0, () => Math.min(1.minutesAsMs, maxBufferTimeInMillis()), TimeUnit.MILLISECONDS)
  }

  override def stop {
    // ExecutorService.shutdown stops new submissions but lets flush tasks already queued finish.
    bufferFlusherExecutor.shutdown
    periodicBufferFlusherExecutor.shutdown
  }

  // converts <mappedBufferId>sumo_<bufferNum>_<ts>.txt to <bufferId>/sumo_<bufferNum>_<ts>
  def getActualNameWithoutExtension(file: File): String = {
    // For example, "u1sumo_2_1000.txt" with u1 mapped to "logs/app" gives "logs/app/sumo_2_1000":
    // the substring runs from the delimiter up to the first '.'.
    val delimiterIdx = file.getName.lastIndexOf(DiskBufferProcessor.File.Delimiter)
    s"${getBufferDetails(file).bufferId}/${file.getName.substring(delimiterIdx, file.getName.indexOf('.'))}"
  }

  /**
   * Removes the file's mapped-id entry from its slot's properties.
   */
  def clearMappedBufferId(file: File): Unit = {
    val (mappedBufferId, bufferNum) = getMappedBufferIdAndBufferNum(file)
    debug(s"File ${file.getName} is clearing mappedBufferId: $mappedBufferId, bufferNum: $bufferNum")
    bufferIdMappingProperties(bufferNum).clearProperty(mappedBufferId)
  }

  private def flushMessagesToDiskAsync(messages: mutable.Queue[BufferMessage[T]]): Unit = {
    bufferFlusherExecutor.execute(() => flushMessagesToDisk(messages))
  }

  private def getBufferDetails(file: File): BufferDetails = {
    val (mappedBufferId, bufferNum) = getMappedBufferIdAndBufferNum(file)
    // With no stored mapping, the mapped id itself is used with '-' turned into '/', so "a-b"
    // becomes "a/b".
    BufferDetails(bufferIdMappingProperties(bufferNum).getString(mappedBufferId, mappedBufferId.replace('-', '/')), bufferNum)
  }

  // Following method can be invoked by multiple threads concurrently
  private def flushMessagesToDisk(messages: mutable.Queue[BufferMessage[T]]): Unit = {
    // With thread name "buffer-flusher-3" and 2 threads, bufferNum is 3 % 2 = 1.
    val bufferNum = StringUtils.substringAfterLast(Thread.currentThread.getName, "-").toInt % numberOfThreads
    // Size is taken first so that the lazy Stream dequeues exactly that many messages.
    val count = messages.size
    Stream.continually(messages.dequeue).take(count).groupBy(_.bufferId).foreach {
      case (bufferId, messages) => {
        // If the function returns null, the key is removed, so the next batch for this bufferId
        // opens a new file; returning the file keeps it open for appends.
        bufferDetailsToUnFlushedFileMapping.compute(BufferDetails(bufferId, bufferNum), (_: BufferDetails, currentUnFlushedFile: File) => {
          val file = Option(currentUnFlushedFile).getOrElse(getNewFile(bufferId, bufferNum))
          debug(s"Flushing to disk - Writing to file $file")
          writeToFile(file, messages.toList)
          // Size is checked after the write, so a file can pass the limit by up to one batch
          // before it is flushed.
          if (file.length >= maxBufferSizeInBytes()) {
            flushBuffer(file)
            null
          } else {
            file
          }
        })
      }
    }
  }

  /**
   * Hands the file downstream and stops tracking it; the file and its mapping stay on disk.
   */
  private def flushBuffer(buffer: File) {
    send(FileWrapper(buffer, getActualNameWithoutExtension(buffer)))
    unFlushedFiles.remove(buffer)
  }

  /**
   * The mapping is stored before the file exists; createFile only builds the path, and the first
   * append creates the file.
   */
  private def getNewFile(bufferId: String, bufferNum: Int): File = {
    val mappedBufferId = UUID.randomUUID.toString
    bufferIdMappingProperties(bufferNum).addProperty(mappedBufferId, bufferId)

    val file = DiskBufferProcessor.File.createFile(bufferDir, mappedBufferId, bufferNum)

    debug(s"Created $file with bufferNum: $bufferNum, mappedBufferId: $mappedBufferId, bufferId: $bufferId")
    unFlushedFiles.add(file)
    file
  }
}

case class FileWrapper(file: File, actualNameWithoutExtension: String)

case class BufferMessage[T](bufferId: String, message: T, messageCharset: String)

/**
 * equals compares both fields.
 */
case class BufferDetails(bufferId: String, bufferNum: Int) {
  override def equals(obj: scala.Any): Boolean = obj match {
    case s: BufferDetails => this.bufferId == s.bufferId && this.bufferNum == s.bufferNum
    case _ => false
  }

  /**
    * Hash code uses bufferNum alone; equal instances always share it.
    */
  override def hashCode(): Int = this.bufferNum
}

object DiskBufferProcessor {
  val BufferDirectoryName = "temp-disk-buffer"
  /**
   * By default, buffers go under the JVM's working directory.
   */
  private[processor] val BufferDirectoryPath = System.getProperty("user.dir") + "/" + BufferDirectoryName
  private[processor] val BufferIdMappingFileName = "buffer_id_mapping"

  private[processor] object MemoryManagement extends DynamicProperties {
    /**
     * Default cap of 5 GB; tryToFreeUpSpace deletes files until the directory is below it.
     */
    val MaxOnDiskBytesAllowed = dynamicLongProperty("buffer.max.disk.bytes", 5 GB)
  }

  object File {
    private[processor] val Delimiter = "sumo_"
    private[processor] val FileExtension = ".txt"

    def createFile(bufferDir: String, mappedBufferId: String, bufferNum: Int) =
      // Names follow <mappedBufferId>sumo_<bufferNum>_<currentMillis>.txt.
      new File(bufferDir + "/" + mappedBufferId + Delimiter + bufferNum + "_" + System.currentTimeMillis() + FileExtension)

    /**
     * "u1sumo_2_1000.txt" parses to ("u1", 2): the part before the last delimiter, then the first
     * "_" token after it, with 0 if there is no token.
     */
    private[processor] def getMappedBufferIdAndBufferNum(file: File): (String, Int) = {
      (
        StringUtils.substringBeforeLast(file.getName, Delimiter),
        Option(StringUtils.split(StringUtils.substringAfterLast(file.getName, Delimiter), "_"))
          .map(_.toSeq).flatMap(_.headOption).map(_.toInt).getOrElse(0)
      )
    }
  }

}

/**
 * Defaults give one thread and a buffer directory under the working directory.
 */
class JsonDiskBufferProcessor[T <: AnyRef](maxBufferTimeInMillis: () => Long,
                                           maxBufferSizeInBytes: () => Long,
                                           bufferDir: String = DiskBufferProcessor.BufferDirectoryPath,
                                           numberOfThreads: Int = 1)
  extends DiskBufferProcessor[T](maxBufferTimeInMillis, maxBufferSizeInBytes, bufferDir, numberOfThreads) {

  override protected def writeToFile(file: File, messages: List[BufferMessage[T]]): Unit = {
    val outputStream = new FileOutputStream(file, true)
    try {
      // Only the first message's charset is used, matched against Jackson's Java encoding names,
      // with UTF-8 as the fallback; groups from groupBy are never empty, so head is safe there.
      val encoding = JsonEncoding.values().find(e => e.getJavaName == messages.head.messageCharset).getOrElse(JsonEncoding.UTF8)
      val jsonGenerator = objectMapper.getFactory.createJsonGenerator(outputStream, encoding)
      // The "\n" root separator puts each top-level JSON value on its own line.
      jsonGenerator.setPrettyPrinter(new MinimalPrettyPrinter("\n"))
      // Goes through BufferMessageListSerializer, so the output is separate JSON values rather
      // than one array.
      objectMapper.writeValue(jsonGenerator, messages)
    } finally {
      outputStream.close()
    }
  }

  private val objectMapper = {
    val objectMapper = new ObjectMapper
    val module = new SimpleModule("JsonDiskBufferProcessorModule", Version.unknownVersion)
    // Because of erasure, this serializer applies to every List value.
    module.addSerializer(classOf[List[BufferMessage[T]]], new BufferMessageListSerializer())
    objectMapper.registerModule(module)
    // Fields are serialized whatever their visibility, so payloads need no getters.
    objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
    objectMapper
  }

  class BufferMessageListSerializer extends JsonSerializer[List[BufferMessage[T]]] {
    override def serialize(messages: List[BufferMessage[T]], jgen: JsonGenerator, provider: SerializerProvider): Unit = {
      // Only the payload is written; bufferId and charset are left out of the file.
      messages.foreach(message => jgen.writeObject(message.message))
      // Ends each appended batch with a newline after its last value.
      jgen.writeRaw('\n')
    }
  }

}
