package com.quavenor.collector.blade.docker

import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}

import com.github.dockerjava.api.command.AsyncDockerCmd
import com.quavenor.collector.token.TokenResolver

import scala.util.{Failure, Success, Try}

/**
 * The input of one container: while it runs, a DockerMonitor runs the container's command (logs or
 * stats) and hands each item to writeToPipeline. When the stream ends or fails, the command is
 * made again while the container runs; once the container has stopped (or is blocked for its
 * errors) the input stops and is disposed, so the manager makes a new one if the container starts
 * again.
 */
trait DockerContainerInput[C <: AsyncDockerCmd[C, D], D, O <: DockerMessage] extends DockerInput[O] {

  def container: DockerContainer

  override protected def manager: DockerManager[C, D, O]

  protected def getMonitorCommand: C

  protected def writeToPipeline(native: D): Unit

  /** Time of the last item passed on; Unknown until one is. */
  protected val lastTimestamp = new AtomicReference[AccurateTimestamp](AccurateTimestamp.Unknown)

  /** Set when the stream ended with the container stopped: all it wrote has been read. */
  protected val finalIngested = new AtomicBoolean(false)

  @volatile private var disposed = false
  @volatile private var monitor: Option[DockerMonitor[C, D]] = None

  def isDisposed: Boolean = disposed

  override def inputId: String = container.id

  override def name: String = container.name

  override def host: String = manager.config.host

  /** The container's tokens beside the system's. */
  override protected lazy val tokens: TokenResolver = new DockerTokenResolver(container)

  private def threadName(): String = s"${getClass.getSimpleName}:$name:${blade.idWithName}"

  protected def updateThreadName: Unit = Thread.currentThread().setName(s"${threadName()}:${Thread.currentThread().getId}")

  override def start(): Unit = syncExecute {
    if (!running && !disposed) {
      super.start()
      val m = new DockerMonitor[C, D](client, () => threadName())
      m.handlers += (writeToPipeline _)
      m.onError += (_ => manager.reportContainerError(inputId))
      m.onRebuilt += (() => nextCommand())
      monitor = Some(m)
      Try(getMonitorCommand) match {
        case Success(cmd) => m.start(cmd)
        case Failure(ex) =>
          warn(ex, s"Cannot start collecting from container $name")
          manager.reportContainerError(inputId)
          dispose()
      }
    }
  }

  override def stop(): Unit = {
    syncExecute {
      monitor.foreach(_.terminate())
      monitor = None
    }
    super.stop()
  }

  /** Called on the monitor's thread after its stream ended or failed. */
  private def nextCommand(): Option[C] = Try {
    val blocked = manager.isContainerBlocked(inputId)
    if (!blocked && client.isContainerRunning(inputId)) Some(getMonitorCommand)
    else {
      info(s"Container $name is ${if (blocked) "blocked" else "not running"}, stop its input")
      if (!blocked) finalIngested.set(true)
      dispose()
      None
    }
  }.recover { case ex =>
    warn(ex, s"Cannot resume collecting from container $name")
    manager.reportContainerError(inputId)
    dispose()
    None
  }.get

  private def dispose(): Unit = {
    disposed = true
    stop()
  }
}
