/*
 * Runs protocol message handlers on a bounded pool of 2 to 4 threads with a queue of 1000 tasks,
 * and logs any Throwable a handler throws instead of passing it on. When the pool rejects a task,
 * the policy logs, takes a thread dump through a ten-minute Throttler and then throws as
 * AbortPolicy does, so the caller of execMessageHandler gets the rejection.
 */
package com.quavenor.collector

import java.time.Duration

import com.quavenor.util.Throttler
import com.quavenor.util.concurrent.ManagedThreadPool
import com.quavenor.util.log.{Logging, ThreadDumper}
import com.quavenor.util.time.TimeConstants._

class ProtocolMessageExecutors(executorName: String) extends Logging {
  val MaxMessageQueueSize = 1000
  val MinThreadCount = 2
  val MaxThreadCount = 4
  val ThreadKeepAliveMillis = 10.secondsAsMs
  val ThreadsAreDaemons = false
  val ExposeAsMBean = true

  val throttler = new Throttler(Duration.ofMinutes(10))

  val RejectionPolicy = new java.util.concurrent.ThreadPoolExecutor.AbortPolicy() {
    override def rejectedExecution(r: Runnable, e: java.util.concurrent.ThreadPoolExecutor) {
      info(s"Rejecting execution of $executorName since all handling threads are busy")
      throttler.throttle {
        ThreadDumper.logThreadDump()
      }
      super.rejectedExecution(r, e)
    }
  }

  var threadPool =
    new ManagedThreadPool(
      MaxMessageQueueSize,
      MinThreadCount,
      MaxThreadCount,
      ThreadKeepAliveMillis,
      executorName,
      ThreadsAreDaemons,
      ExposeAsMBean,
      RejectionPolicy)

  /**
   * The handler is by-name, so it is evaluated only inside run on a pool thread and never on the
   * caller's thread.
   */
  def execMessageHandler(handler: => Unit) {
    threadPool.getExecutorService.execute(new Runnable() {
      override def run() {
        try {
          handler
        } catch {
          case t: Throwable => error(t, "Error executing protocol message")
        }
      }
    })
  }
}
