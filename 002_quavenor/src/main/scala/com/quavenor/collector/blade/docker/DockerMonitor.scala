/*
 * Runs an asynchronous docker command on a background runner and passes every result item to the
 * registered handlers. On any error, handlers in onError are notified, and the run then ends as a
 * failure. When a run fails or finishes, the monitor waits five seconds and asks the onRebuilt
 * callbacks for a new command to start.
 */
package com.quavenor.collector.blade.docker

import com.github.dockerjava.api.async.ResultCallbackTemplate
import com.github.dockerjava.api.command.AsyncDockerCmd
import com.quavenor.collector.util.{ConcurrentSet, LongRunner}
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeConstants._

import scala.util.Try

/**
 * Runs a docker command on a long-running thread, dispatches its results to the registered handlers,
 * and rebuilds the command through the `onRebuilt` callbacks once it fails or completes.
 */
class DockerMonitor[C <: AsyncDockerCmd[C, D], D](private val delegate: DockerDelegate, threadName: () => String) extends Logging {

  private[docker] class NativeResultCallback extends ResultCallbackTemplate[NativeResultCallback, D] {

    /**
     * Renames the thread so logs show the callback kind and monitor name, then gives the item to
     * each handler in turn.
     */
    override def onNext(content: D): Unit = {
      Thread.currentThread().setName(s"onNext:${threadName()}:${Thread.currentThread().getId}")
      handlers.foreach(handler => handler(content))
    }

    override def onError(throwable: Throwable): Unit = {
      Thread.currentThread().setName(s"onError:${threadName()}:${Thread.currentThread().getId}")
      fireOnError(throwable)
      Try(close()).failed.foreach(ex => warn(ex, "Failure when closing stream, ignore."))
      // Rethrows only after the handlers are notified and the stream is closed, so the runner sees
      // the failure.
      throw new RuntimeException(throwable)
    }
  }

  private case class RunnerParam(handlers: ConcurrentSet[D => Unit], cmd: AsyncDockerCmd[C, D])

  val handlers = new ConcurrentSet[D => Unit]
  val onRebuilt = new ConcurrentSet[() => Option[AsyncDockerCmd[C, D]]]
  val onError = new ConcurrentSet[Throwable => Unit]

  private val runner: LongRunner[RunnerParam, Unit] = new LongRunner[RunnerParam, Unit](
    initialTask = action,
    onException = ex => {
      Thread.currentThread().setName(s"onException:${threadName()}:${Thread.currentThread().getId}")
      fireOnError(ex)
      rebuild()
    },
    onCompleted = nothing => {
      // A normal finish also rebuilds, so the command keeps restarting while some onRebuilt
      // callback returns a command.
      Thread.currentThread().setName(s"onCompleted:${threadName()}:${Thread.currentThread().getId}")
      rebuild()
    },
    threadName = "Runner:" + threadName())

  def start(cmd: C): Unit = {
    runner.start(RunnerParam(handlers, cmd))
  }

  def stop(): Unit = runner.stop

  /**
   * With onRebuilt cleared, any later rebuild finds no callback to supply a new command.
   */
  def terminate(): Unit = {
    onRebuilt.clear
    handlers.clear
    onError.clear
    runner.stop
  }

  private def fireOnError(ex: Throwable) {
    warn(s"Error [${ex.getMessage}] during docker callback")
    debug(ex, "Docker callback error")
    onError.foreach { handler =>
      // Each handler runs inside Try, so a throwing handler neither stops the others nor blocks
      // the rebuild.
      Try(handler(ex)).failed.foreach(warn(_, "onError handler throw an exception, ignore."))
    }
  }

  private def action(param: RunnerParam): Unit = {
    // A new callback is made for each run, because an earlier one may already be closed by
    // onError.
    delegate.awaitCallback(param.cmd, new NativeResultCallback)
  }

  private def rebuild() = {
    Thread.sleep(5.secondsAsMs)
    onRebuilt.foreach { handler =>
      // A callback returning None starts nothing.
      handler().foreach { nc =>
        runner.start(RunnerParam(handlers, nc))
        info(s"Rebuilt with new command $nc")
      }
    }
  }
}
