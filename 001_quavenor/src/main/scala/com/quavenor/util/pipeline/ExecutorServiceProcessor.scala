package com.quavenor.util.pipeline

import java.util.concurrent._

import com.quavenor.util.concurrent.NamedThreadFactory
import com.quavenor.util.log.Logging

import scala.util.control.NonFatal

/**
 * Hands every item to a thread pool that sends it on, so the caller's thread returns at once.
 * When all maxThreads threads are busy and queueSize items wait, the caller waits up to timeoutMs
 * for room and then gets a RejectedExecutionException.
 */
class ExecutorServiceProcessor[T](queueSize: Int, minThreads: Int, maxThreads: Int, keepAliveMs: Long,
                                  name: String, timeoutMs: Long, allowCoreThreadTimeOut: Boolean = false)
  extends Processor[T, T] with Logging {

  private val executor = new ThreadPoolExecutor(minThreads, math.max(minThreads, maxThreads), keepAliveMs,
    TimeUnit.MILLISECONDS, new ArrayBlockingQueue[Runnable](math.max(1, queueSize)),
    NamedThreadFactory.ofDaemonThreads(name),
    (r: Runnable, pool: ThreadPoolExecutor) =>
      if (pool.isShutdown || !pool.getQueue.offer(r, timeoutMs, TimeUnit.MILLISECONDS)) {
        throw new RejectedExecutionException(s"$name: no room for an item within $timeoutMs ms")
      })
  executor.allowCoreThreadTimeOut(allowCoreThreadTimeOut)

  def process(in: Wire[T], t: T, outs: Seq[Wire[T]]): Unit =
    executor.execute(() =>
      try send(outs, t)
      catch {
        case NonFatal(e) => error(e, s"$name: error while processing an item")
      })

  /**
   * Items already handed over are still sent; new ones are refused.
   */
  override def stop(): Unit = executor.shutdown()
}
