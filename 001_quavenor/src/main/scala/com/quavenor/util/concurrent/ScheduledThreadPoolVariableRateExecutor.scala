package com.quavenor.util.concurrent

import java.util.concurrent.{CompletableFuture, Future, ScheduledThreadPoolExecutor, ThreadFactory, TimeUnit}

import com.quavenor.util.log.Logging

/**
 * A scheduled pool whose repeating tasks read their delay again after each run, so a changed delay
 * applies from the next wait on. As with a fixed delay, a run that throws ends the repetition, and
 * shutdown drops the runs still waiting. The returned future stands for the whole repetition:
 * cancelling it stops further runs (and interrupts a running one when asked to).
 */
class ScheduledThreadPoolVariableRateExecutor(corePoolSize: Int, threadFactory: ThreadFactory)
  extends ScheduledThreadPoolExecutor(corePoolSize, threadFactory) with Logging {

  setExecuteExistingDelayedTasksAfterShutdownPolicy(false)

  def scheduleWithVariableDelay(command: Runnable, initialDelay: Long, delay: () => Long, unit: TimeUnit): Future[_] =
    repeat(command, initialDelay, delay, unit)

  def scheduleWithVariableDelay(initialDelay: Long, delay: => Long, unit: TimeUnit, command: Runnable): Future[_] =
    repeat(command, initialDelay, () => delay, unit)

  def scheduleWithVariableDelay(initialDelay: Long, delay: => Long, unit: TimeUnit)(command: => Unit): Future[_] =
    repeat(() => command, initialDelay, () => delay, unit)

  private def repeat(command: Runnable, initialDelay: Long, delay: () => Long, unit: TimeUnit): Future[_] = {
    val task = new VariableDelayTask(command, delay, unit)
    task.scheduleNext(initialDelay)
    task
  }

  private class VariableDelayTask(command: Runnable, delay: () => Long, unit: TimeUnit)
    extends CompletableFuture[Unit] with Runnable {

    private var next: Future[_] = _

    def scheduleNext(wait: Long): Unit = synchronized {
      if (isShutdown) cancel(false)
      else if (!isDone) next = schedule(this, wait, unit)
    }

    override def run(): Unit = try {
      command.run()
      scheduleNext(delay())
    } catch {
      case t: Throwable =>
        if (completeExceptionally(t)) error(t, s"Repeating task $command failed and will not run again")
    }

    override def cancel(mayInterruptIfRunning: Boolean): Boolean = synchronized {
      if (next != null) next.cancel(mayInterruptIfRunning)
      super.cancel(mayInterruptIfRunning)
    }
  }
}
