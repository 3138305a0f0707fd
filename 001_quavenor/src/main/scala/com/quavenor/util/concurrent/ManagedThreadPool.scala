package com.quavenor.util.concurrent

import java.util.concurrent.{ArrayBlockingQueue, ExecutorService, RejectedExecutionHandler, ThreadPoolExecutor, TimeUnit}

import com.quavenor.util.management.ManagementUtil

/**
 * A thread pool with a bounded queue: it keeps minThreads threads, grows towards maxThreads only
 * once the queue is full, and hands work to rejectionPolicy when both are full. Threads are named
 * `<name>-<n>`; with exposeAsMBean its counters are readable over JMX.
 */
class ManagedThreadPool(maxQueueSize: Int,
                        minThreads: Int,
                        maxThreads: Int,
                        keepAliveMillis: Long,
                        name: String,
                        daemonThreads: Boolean,
                        exposeAsMBean: Boolean,
                        rejectionPolicy: RejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy())
  extends ManagedThreadPoolMBean {

  private val executor = new ThreadPoolExecutor(minThreads, maxThreads, keepAliveMillis, TimeUnit.MILLISECONDS,
    new ArrayBlockingQueue[Runnable](maxQueueSize), new NamedThreadFactory(name, daemonThreads), rejectionPolicy)

  if (exposeAsMBean) {
    ManagementUtil.registerMBean(this, s"com.quavenor:component=$name,type=ThreadPool")
  }

  def getExecutorService: ExecutorService = executor

  def getPoolSize: Int = executor.getPoolSize
  def getActiveCount: Int = executor.getActiveCount
  def getQueueSize: Int = executor.getQueue.size
  def getCompletedTaskCount: Long = executor.getCompletedTaskCount
}

trait ManagedThreadPoolMBean {
  def getPoolSize: Int
  def getActiveCount: Int
  def getQueueSize: Int
  def getCompletedTaskCount: Long
}
