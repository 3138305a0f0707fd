/*
 * Runs the disk-backed queue in a temporary folder with a 20-byte memory limit. An item that is
 * taken and requeued comes back before later items, and count drops only on ack. Items put before
 * stop, including one taken but never acked, are all read back in order by a new queue started on
 * the same folder.
 */
package com.quavenor.util.queue

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Path

import com.quavenor.util.queue.serializer.GenericSerializer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PersistentDataQueueTest {

  private val strings = new GenericSerializer[String] {
    override def toByteArray(t: String): Array[Byte] = t.getBytes(UTF_8)
    override def fromByteArray(bytes: Array[Byte]): String = new String(bytes, UTF_8)
  }

  // Each item takes 9 bytes serialized, so 20 bytes of memory hold two and the rest go to pages.
  private def queue(dir: Path) = new PersistentDataQueue[String](20, 1000, None, dir.toFile, "test", strings)

  @Test def takenButNotAckedComesBackOnRequeue(@TempDir dir: Path): Unit = {
    val q = queue(dir)
    q.start()
    Seq("item1", "item2").foreach(q.put)
    val first = q.take()
    assertEquals("item1", first.data)
    first.requeue()
    val again = q.take()
    assertEquals("item1", again.data)
    again.ack()
    // After item1 is acked, only item2 is counted.
    assertEquals(1, q.count)
    assertEquals("item2", q.take().data)
  }

  @Test def itemsLeftOnDiskComeBackAfterRestart(@TempDir dir: Path): Unit = {
    val q = queue(dir)
    q.start()
    (1 to 5).foreach(i => q.put("item" + i))
    assertTrue(dir.toFile.list().nonEmpty, "items beyond the memory limit are paged to disk")
    assertEquals("item1", q.take().data) // taken, never acked
    q.stop()

    val restarted = queue(dir)
    restarted.start()
    // All five items count, item1 included, because it was taken but never acked before stop.
    assertEquals(5, restarted.count)
    assertEquals((1 to 5).map("item" + _), (1 to 5).map { _ => val item = restarted.take(); item.ack(); item.data })
    assertEquals(0, restarted.count)
  }
}
