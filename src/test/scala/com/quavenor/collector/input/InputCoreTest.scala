/*
 * Drives collector inputs without a running collector. TheCountBlade sends numbered lines through
 * a LogCollectorPipeline whose output queue keeps each ReceiverMessage, and `payloads` decodes
 * those messages back into lines. A file input built on AbstractFileInput reads a multiline file,
 * in two charsets, into a MessageCollectingProcessor. The pipeline is started before the blade is
 * wired to it and started, and is stopped after the blade.
 */
package com.quavenor.collector.input

import java.io.{ByteArrayInputStream, File, InputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import java.util.zip.InflaterInputStream

import com.github.luben.zstd.ZstdInputStream
import com.quavenor.collector.blade.test.TheCountBlade
import com.quavenor.collector.blade.{Blade, BladeContext}
import com.quavenor.collector.processor.MessageCollectingProcessor
import com.quavenor.collector.{CollectorProperties, LogCollectorPipeline, ReceiverMessage, SingletonPipeline}
import com.quavenor.interchange.collector.v1.CollectorMessagePile
import com.quavenor.util.io.JavaSimpleRandomAccessFile
import com.quavenor.util.queue.{DataQueueItem, LooseBlockingDataQueue}
import org.apache.avro.Schema
import org.apache.avro.io.DecoderFactory
import org.apache.avro.specific.SpecificDatumReader
import org.apache.commons.io.IOUtils
import org.digitalresearch.avrox.messaging.LocalProtocolRegistry
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable
import scala.jdk.CollectionConverters._

class InputCoreTest {

  /** The payloads of the messages in a compressed pile frame, as the log pile aggregator writes it. */
  private def payloads(message: ReceiverMessage): Seq[String] = {
    val raw: InputStream = new ByteArrayInputStream(message.payload)
    // Decompresses with zstd or deflate, chosen by the same property the tested code reads, so the
    // check follows either setting.
    val in = if (CollectorProperties.ZstdCompressionEnabled.get) new ZstdInputStream(raw) else new InflaterInputStream(raw)
    val decoder = DecoderFactory.get.binaryDecoder(IOUtils.toByteArray(in), null)
    // Skips the leading int, then the map of string keys to byte values, which is read block by
    // block until mapNext returns zero.
    decoder.readInt()
    var n = decoder.readMapStart()
    while (n > 0) {
      for (_ <- 0L until n) { decoder.readString(); decoder.readBytes(null) }
      n = decoder.mapNext()
    }
    // A 16-byte fixed field comes next, then the message name, which must be publishMessagePiles
    // before the pile array can be read.
    decoder.readFixed(new Array[Byte](16))
    assertEquals("publishMessagePiles", decoder.readString())
    val piles = new SpecificDatumReader[java.util.List[CollectorMessagePile]](Schema.createArray(CollectorMessagePile.SCHEMA$))
      .read(null, decoder)
    piles.asScala.toSeq.flatMap(_.getMessages.asScala).map { m =>
      // Reads from a duplicate so that the position of the payload buffer is left unchanged.
      val bytes = new Array[Byte](m.getPayload.remaining)
      m.getPayload.duplicate.get(bytes)
      new String(bytes, UTF_8)
    }
  }

  @Test def countBladeLinesReachTheQueuedReceiverMessages(): Unit = {
    val queued = new LinkedBlockingQueue[ReceiverMessage]()
    // put hands each message to a blocking queue that the test polls; take is not implemented.
    val queue = new LooseBlockingDataQueue[ReceiverMessage] {
      def put(m: ReceiverMessage): Unit = queued.put(m)
      def take(): DataQueueItem[ReceiverMessage] = throw new UnsupportedOperationException
    }
    val collector = new LogCollectorPipeline(queue, new LocalProtocolRegistry())
    // Started first, so the pipeline exists before the blade is given it.
    collector.start
    val blade = new TheCountBlade(new BladeContext)
    blade.id = 42
    blade.name = "count"
    blade.setMessagePipeline(collector.pipeline)
    // One postfix, abc, capped at 5 messages, so the expected lines run from 0-abc to 4-abc.
    blade.configure(Map("postfixes" -> "abc", "abc.maxCount" -> "5"))
    blade.start

    val lines = mutable.Buffer[String]()
    // A message may carry several lines, so the loop stops on the line count, or after 20 seconds.
    val deadline = System.currentTimeMillis + 20000
    while (lines.size < 5 && System.currentTimeMillis < deadline) {
      Option(queued.poll(200, TimeUnit.MILLISECONDS)).foreach(lines ++= payloads(_))
    }
    blade.stop(1000)
    collector.stop
    assertEquals((0 until 5).map(i => s"$i-abc"), lines.toSeq)
    assertEquals(5L, blade.getUsageStats().messagesProcessed)
  }

  /** A file read once to its end, through the file reading of AbstractFileInput. */
  class StaticFileInput(val blade: Blade, file: File) extends AbstractFileInput {
    /**
     * Starts at offset 0, so the file is read from its first byte.
     */
    var readPointer = 0L

    def name: String = file.getPath

    /**
     * Marked as not dynamic, so the file is read once to its end instead of being followed for
     * growth.
     */
    override def dynamicContent: Boolean = false

    def safeRun(): Unit = {
      // raf must be set before the read that uses it. The reader and the file are released even if
      // reading throws.
      raf = new JavaSimpleRandomAccessFile(file)
      try readFullyAndProcess() finally { releaseReader(); raf.close() }
    }
  }

  @Test def multilineFileIsReadIntoWholeMessages(): Unit = {
    // The text mixes LF and CRLF endings, a blank line, an accented character and a final line
    // with no newline. The expected list shows the blank line dropped, CRLF turned to LF, and the
    // last line still emitted.
    val text = "2024-05-01 10:00:00 INFO start\n  détail a\n  detail b\n\n" +
      "2024-05-01 10:00:01 ERROR boom\r\njava.lang.Exception: x\r\n\tat Foo.bar(Foo.java:1)\r\n" +
      "2024-05-01 10:00:02 INFO end"
    val expected = List(
      "2024-05-01 10:00:00 INFO start\n  détail a\n  detail b",
      "2024-05-01 10:00:01 ERROR boom\njava.lang.Exception: x\n\tat Foo.bar(Foo.java:1)",
      "2024-05-01 10:00:02 INFO end")

    // UTF-8 goes through the byte reader, UTF-16 through the char reader
    for (charset <- Seq("UTF-8", "UTF-16LE")) {
      val file = File.createTempFile("multiline", ".log")
      file.deleteOnExit()
      Files.write(file.toPath, text.getBytes(charset))
      val blade = new TheCountBlade(new BladeContext)
      blade.multilineProcessingEnabled = true
      blade.useAutolineMatching = false
      // A line matching this date prefix starts a message, and every other line joins the one
      // before.
      blade.manualPrefixRegexp = "\\d{4}-\\d{2}-\\d{2} .*"
      val input = new StaticFileInput(blade, file)
      input.decodingCharset = charset
      input.unicodeDecodingStrategyEnabled = true
      val collecting = new MessageCollectingProcessor
      input.setBladePipeline(SingletonPipeline(collecting))

      input.start()
      input.run()
      input.stop()

      assertEquals(expected, collecting.messages.asScala.toList, charset)
      // The saved position is the offset after the last read, so it equals the file length in
      // bytes in either charset.
      assertEquals(file.length.toString, input.savedPosition, charset)
    }
  }
}
