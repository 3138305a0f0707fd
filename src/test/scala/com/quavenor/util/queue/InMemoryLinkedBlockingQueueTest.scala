/*
 * Checks that requeuing a taken item of a one-slot queue with requeueFirst does not block while a
 * producer waits for room, and that the requeued item comes out before the waiting one.
 */
package com.quavenor.util.queue

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class InMemoryLinkedBlockingQueueTest {

  private def daemon(f: => Unit): Thread = { val t = new Thread(() => f); t.setDaemon(true); t.start(); t }

  @Test def aRequeueReturnsWhileAProducerWaitsForRoom(): Unit = {
    val q = new InMemoryLinkedBlockingQueue[String](1, requeueFirst = true)
    q.put("item1")
    val first = q.take()
    // The join times out with the producer still blocked, since the taken but unacked item is
    // expected to hold the only slot.
    daemon(q.put("item2")).join(500)
    val requeue = daemon(first.requeue())
    requeue.join(5000)
    assertFalse(requeue.isAlive, "the requeue is still waiting")
    val again = q.take()
    assertEquals("item1", again.data)
    again.ack()
    assertEquals("item2", q.take().data)
  }
}
