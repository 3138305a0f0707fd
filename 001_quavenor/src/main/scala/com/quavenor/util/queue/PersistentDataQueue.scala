package com.quavenor.util.queue

import java.io._
import java.util

import com.quavenor.util.log.Logging
import com.quavenor.util.queue.serializer.QueueDataSerializer

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal

/**
 * Keeps items, serialized, in memory up to memBytes and pages the overflow to files
 * "<name>.<seq>.page" in dir up to diskBytes; put blocks while neither has room. Items leave in the
 * order they came: the memory head, then the pages, then the memory tail. stop() writes what is
 * still in memory, taken-but-unacked items first, to pages in dir; start() takes up the pages
 * found there. listener, if given, is registered from the outset.
 */
class PersistentDataQueue[T](memBytes: Int, diskBytes: Long, listener: Option[QueueListener[T]], dir: File,
                             name: String, serializer: QueueDataSerializer[T])
  extends LooseBlockingDataQueue[T] with Logging {

  private case class Page(seq: Long, file: File, count: Int, bytes: Long)

  private class Item(val record: Array[Byte], val data: T) extends DataQueueItem[T] {
    def ack(): Unit = settle(this, back = false)

    def requeue(): Unit = settle(this, back = true)
  }

  private val lock = new Object
  private val head = new util.ArrayDeque[Array[Byte]]
  private val pages = new util.ArrayDeque[Page]
  private val tail = new util.ArrayDeque[Array[Byte]]
  private val taken = mutable.LinkedHashSet[Item]()
  // Memory counts head, tail and taken items.
  private var memUsed = 0L
  private var tailBytes = 0L
  private var diskUsed = 0L
  private var nextSeq = pagesOnDisk().lastOption.fold(0L)(_._1 + 1)
  private var started = false
  @volatile private var listeners = listener.toVector

  def registerListener(l: QueueListener[T]): Unit = listeners :+= l

  def start(): Unit = lock.synchronized {
    if (!started) {
      started = true
      val known = pages.asScala.map(_.seq).toSet
      // Pages of an earlier run go before pages written since.
      pagesOnDisk().filterNot(p => known(p._1)).reverse.foreach { case (seq, file) =>
        val in = new DataInputStream(new FileInputStream(file))
        // A page cut short before its count was written yields nothing when loaded.
        val page = try Page(seq, file, in.readInt(), file.length) catch {
          case _: IOException => Page(seq, file, 0, file.length)
        } finally in.close()
        pages.addFirst(page)
        diskUsed += page.bytes
      }
      info(s"Queue $name started with $count items")
      lock.notifyAll()
    }
  }

  def stop(): Unit = lock.synchronized {
    started = false
    val front = taken.toList.map(_.record) ++ head.asScala
    if (front.nonEmpty) writePage(pagesOnDisk().headOption.fold(nextSeq)(_._1) - 1, front)
    if (!tail.isEmpty) spillTail()
    info(s"Queue $name stopped with $count items on disk")
    taken.clear(); head.clear(); pages.clear()
    memUsed = 0
    diskUsed = 0
    lock.notifyAll()
  }

  def count: Int = lock.synchronized {
    head.size + tail.size + taken.size + pages.asScala.iterator.map(_.count).sum
  }

  def put(t: T): Unit = {
    val bytes = new ByteArrayOutputStream()
    val out = new DataOutputStream(bytes)
    serializer.serialize(t, out)
    out.flush()
    val record = bytes.toByteArray
    val size = record.length.toLong
    require(size <= math.max(memBytes.toLong, diskBytes), s"Queue $name: an item of $size bytes fits in neither memory nor disk")
    lock.synchronized {
      while (memUsed + size > memBytes && diskUsed + tailBytes + size > diskBytes) lock.wait()
      memUsed += size
      if (pages.isEmpty && tail.isEmpty) head.addLast(record)
      else {
        tail.addLast(record)
        tailBytes += size
      }
      // Out of memory: the tail, this item included, becomes a page behind the others.
      if (memUsed > memBytes) {
        if (tail.isEmpty) {
          head.removeLast()
          tail.addLast(record)
          tailBytes += size
        }
        spillTail()
      }
      listeners.foreach(_.batchProduced(t))
      lock.notifyAll()
    }
  }

  def take(): DataQueueItem[T] = lock.synchronized {
    var item: Item = null
    while (item == null) {
      if (head.isEmpty) {
        if (!pages.isEmpty) loadPage(pages.pollFirst())
        else {
          head.addAll(tail)
          tail.clear()
          tailBytes = 0
        }
      }
      if (head.isEmpty) lock.wait()
      else {
        val record = head.pollFirst()
        try {
          item = new Item(record, serializer.deserialize(new DataInputStream(new ByteArrayInputStream(record))))
          taken += item
        } catch {
          case NonFatal(e) =>
            memUsed -= record.length
            error(e, s"Queue $name: dropped an item that could not be read")
        }
      }
    }
    item
  }

  // Requeued items go to the front, so they are taken next.
  private def settle(item: Item, back: Boolean): Unit = lock.synchronized {
    if (taken.remove(item)) {
      if (back) head.addFirst(item.record)
      else {
        memUsed -= item.record.length
        listeners.foreach(_.batchConsumed(item.data))
      }
      lock.notifyAll()
    }
  }

  private def spillTail(): Unit = {
    val page = writePage(nextSeq, tail.asScala.toList)
    nextSeq += 1
    pages.addLast(page)
    diskUsed += page.bytes
    memUsed -= tailBytes
    tailBytes = 0
    tail.clear()
  }

  // A page is the record count, then each record as its length and bytes.
  private def writePage(seq: Long, records: List[Array[Byte]]): Page = {
    dir.mkdirs()
    val file = new File(dir, s"$name.$seq.page")
    val out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))
    try {
      out.writeInt(records.size)
      records.foreach { record =>
        out.writeInt(record.length)
        out.write(record)
      }
    } finally out.close()
    Page(seq, file, records.size, file.length)
  }

  private def loadPage(page: Page): Unit = {
    diskUsed -= page.bytes
    val in = new DataInputStream(new BufferedInputStream(new FileInputStream(page.file)))
    try {
      for (_ <- 0 until in.readInt()) {
        val record = new Array[Byte](in.readInt())
        in.readFully(record)
        head.addLast(record)
        memUsed += record.length
      }
    } catch {
      case e: IOException => error(e, s"Queue $name: page ${page.file} is cut short, kept what could be read")
    } finally in.close()
    if (!page.file.delete()) warn(s"Queue $name: could not delete ${page.file}")
    lock.notifyAll()
  }

  private def pagesOnDisk(): List[(Long, File)] = {
    val prefix = name + "."
    Option(dir.listFiles).toList.flatten.flatMap { file =>
      val n = file.getName
      if (n.startsWith(prefix) && n.endsWith(".page")) n.substring(prefix.length, n.length - 5).toLongOption.map(_ -> file)
      else None
    }.sortBy(_._1)
  }
}
