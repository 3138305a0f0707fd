package com.quavenor.collector.blade.docker

import java.util.concurrent.atomic.{AtomicBoolean, AtomicReference}

import com.github.dockerjava.api.command.AsyncDockerCmd
import com.quavenor.collector.blade.MetadataRefresh
import com.quavenor.collector.input.Metadata
import com.quavenor.interchange.collector.v1.CollectorMetadata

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

  private lazy val tokens = new DockerTokenResolver(container)

  /** As Input's, with {{tokens}} in the blade's host and category resolved for this container. */
  override def metaData(data: O): CollectorMetadata = {
    val metadata = Metadata(host, category, metaName)
    val MetadataRefresh(hostTokens, categoryTokens) = blade.overrideSourceMetadata(metadata)
    if (hostTokens) metadata.setHost(tokens.resolve(metadata.getHost.toString))
    if (categoryTokens) metadata.setCategory(tokens.resolve(metadata.getCategory.toString))
    metadata
  }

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
