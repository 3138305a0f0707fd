package com.quavenor.collector.util

import com.quavenor.util.concurrent.NamedThreadFactory
import com.quavenor.util.log.Logging

class LongRunner[P,R](initialTask: P => R,
                      initialParameter: Option[P] = None,
                      onException: Throwable => Unit = (t: Throwable) => {},
                      onCompleted: R => Unit = (r: R) => {},
                      threadName: String = s"runner-${System.currentTimeMillis()}") extends Logging {
  @volatile private var running = false
  @volatile private var runner: Thread = _
  @volatile private var parameter: Option[P] = initialParameter
  // Marks runner threads, so a callback on a stopped runner (e.g. a rebuild) cannot start another.
  private val onRunnerThread = ThreadLocal.withInitial[Boolean](() => false)

  // Runs the task repeatedly on a daemon thread until stop() or until a newer runner replaces it.
  private def startRunner() = this.synchronized {
    runner = NamedThreadFactory.ofDaemonThreads(threadName).newThread(new Runnable {
      override def run(): Unit = {
        onRunnerThread.set(true)
        while (running && (runner eq Thread.currentThread())) {
          try {
            // Without any parameter, `get` throws, and the loop reports it and retries.
            val result = initialTask(parameter.get)
            debug(s"Runner $threadName task is completed with result $result")
            onCompleted(result)
          } catch {
            // stop() clears `running`; this case clears it only for the current runner, so a replaced
            // runner cannot end its successor.
            case e: InterruptedException =>
              debug(s"Runner $threadName is interrupted, No more task running.")
              onException(new RuntimeException("Stopped by user"))
              if (runner eq Thread.currentThread()) running = false
            case ex: Throwable =>
              debug(s"Runner $threadName task throw exception $ex")
              onException(ex)
          }
        }
      }
    })
    // Set before the thread starts so that its loop does not see false and exit at once.
    running = true
    runner.start()
    debug(s"Runner $threadName is started")
  }

  def start(): Unit = this.synchronized {
    if (!running && !onRunnerThread.get) startRunner()
  }

  def start(param: P): Unit = {
    // If the runner is already running, the loop still picks up this parameter on its next
    // iteration.
    parameter = Option(param)
    start()
  }

  def stop(): Unit = {
    this.synchronized{
      if (runner != null && !runner.isInterrupted) {
        running = false
        runner.interrupt()
      }
    }
  }

  def isRunning = running
}
