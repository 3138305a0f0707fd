package com.quavenor.collector.blade.docker

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.async.ResultCallbackTemplate
import com.github.dockerjava.api.command._
import com.github.dockerjava.api.exception.NotFoundException
import com.github.dockerjava.api.model.Container
import com.quavenor.collector.CollectorProperties
import com.quavenor.collector.health.tracker.model.{
  CollectionDockerClientBuildingFailedTracker,
  InstalledCollectorTrackerIdentity
}
import com.quavenor.util.Throttler
import com.quavenor.util.collector.TimeoutHelper
import com.quavenor.util.time.TimeConstants.TimeIntWrapper
import com.quavenor.util.time.TimeSource

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
  * Wraps a docker client and rebuilds it, falling back through the supported API versions,
  * whenever it turns out to be unusable.
  */
class DockerDelegate(
  val config: DockerConfiguration,
  updateBladeHealthStatusMapForIdentifier: (InstalledCollectorTrackerIdentity, Boolean) => Unit,
  testIntervalOverride: Option[Long] = None,
  skipTimeoutAndRetries: Boolean = false
) extends TimeoutHelper
    with TimeSource {

  private val checkIntervalMs = testIntervalOverride.getOrElse(30.secondsAsMs)
  private val throttler = new Throttler(java.time.Duration.ofMillis(checkIntervalMs))

  /**
   * This one instance marks "never built or cleaned up" in lastError, so ensure() throws it while
   * client is null.
   */
  private val notInitializedException = new RuntimeException("Client is not initialized")

  // States
  @volatile private[docker] var lastError: Throwable = notInitializedException
  @volatile private var rebuilding: Boolean = false
  @volatile private var closing: Boolean = false

  @volatile private[docker] var client: DockerClient = _
  @volatile private[docker] var apiVersion: DockerApiVersion = _

  /**
    * Try with timeout. The timeout is skipped if skipTimeoutAndRetries is set to true.
    */
  private def tryWithTimeoutFn[T]()(fn: => T): Try[T] = {
    if (skipTimeoutAndRetries) {
      Try(fn)
    } else {
      tryWithTimeout()(fn)
    }
  }

  /**
    * The only entry function to rebuild the docker client. If there's already another thread
    * in rebuilding, simple wait for that thread to complete.
    */
  private[docker] def rebuild(): Unit = {
    // A second caller blocks until the rebuilding thread calls notifyAll, then returns without
    // checking anything itself; ensure() afterwards throws lastError if that rebuild failed. An
    // interrupt while waiting ends the wait and the interrupt status is restored.
    if (rebuilding) {
      try { synchronized { while (rebuilding) wait() } }
      catch { case _: InterruptedException => Thread.currentThread().interrupt() }
      return
    }

    try {
      // Rebuild with full API version range
      rebuilding = true
      rebuildClientWithVersions()
      debug(getDockerInfo)
    } finally {
      // Waiters are woken even when the rebuild threw.
      rebuilding = false
      synchronized {
        notifyAll()
      }

      // A close() requested during the rebuild was deferred and is carried out here.
      if (closing) {
        close()
      }
    }
  }

  /**
    * Convenient method that parse the user passed / or default version
    * (also perform sanity check)
    */
  private def configVersion: DockerApiVersion = {
    // A missing property gives the default version, Unknown also falls back to the default, and
    // anything else is clamped to the supported range.
    val ver = Option(CollectorProperties.DockerApiVersion.get).map(DockerApiVersion.apply)
       .getOrElse(DockerApiVersion.DefaultVersion)
    if (ver == DockerApiVersion.Unknown) {
      DockerApiVersion.DefaultVersion
    } else if (ver > DockerApiVersion.MaximumSupportedVersion) {
      DockerApiVersion.MaximumSupportedVersion
    } else if (ver < DockerApiVersion.MinimumSupportedVersion) {
      DockerApiVersion.MinimumSupportedVersion
    } else {
      ver
    }
  }

  /**
    * Call to wind up state. Use this for destruction / cleanup only
    */
  private[docker] def cleanupClientSilently(ex: Throwable = notInitializedException) {
    Option(client).foreach { c =>
      tryWithTimeoutFn()(c.close()).failed.foreach(warn(_))
    }

    // Setting lastError makes ensure() throw this error until a rebuild succeeds.
    lastError = ex
    client = null
    apiVersion = null
  }

  private[docker] def rebuildClient(version: DockerApiVersion) {
    info(s"Rebuilding docker client with config $config & API version $version")
    try {
      client = config.build(version)
      // A failed ping is rethrown so the catch below discards the half-built client.
      tryWithTimeoutFn()(client.pingCmd().exec()).failed.foreach { ex =>
        throw ex
      }

      info("Succeeded rebuilding client")
      updateBladeHealthStatusMapForIdentifier(new CollectionDockerClientBuildingFailedTracker(), true)

      // Version and cleared error are recorded only after a successful ping.
      apiVersion = version
      lastError = null
    } catch {
      case ex: Throwable =>
        warn("Failed rebuilding client")
        updateBladeHealthStatusMapForIdentifier(new CollectionDockerClientBuildingFailedTracker(), false)
        cleanupClientSilently(ex);
    }
  }

  /**
    * The most important logic: try the earlier version first, then fall back from the configured
    * minor version down to the minimum supported one until a client connects
    */
  private[docker] def rebuildClientWithVersions(): Unit = {
    // Captured before cleanupClientSilently, because cleanup nulls apiVersion.
    val earlierVersion = this.apiVersion
    cleanupClientSilently()

    val minVer = DockerApiVersion.MinimumSupportedVersion
    val maxVer = configVersion

    (Option(earlierVersion).toSeq ++
     (for (minor <- maxVer.minor to minVer.minor by -1) yield DockerApiVersion(minVer
       .major, minor))).foreach { version =>
      // Order tried: the previously working version (if any), then the configured minor down to
      // the minimum minor, always with the minimum version's major. For example, configured minor
      // 40 and minimum 38 give 40, 39, 38. The earlier version may be tried twice if it falls in
      // that range.
      rebuildClient(version)

      // Stops at the first version whose ping succeeds; if none do, client stays null and
      // lastError holds the last version's failure.
      if (client != null) {
        return
      }
    }
  }

  /**
    * The only entry function that guards the usage of client. This should be called by all API
    * method before accessing the client. If the client is not properly initialized, it is
    * responsible for initializing it. It will also ensure only 1 thread will be rebuilding it
    * at a time, and all other threads will be blocked.
    */
  private[docker] def ensure(): Unit = {
    // The health ping runs at most once per check interval. A null client makes the ping fail,
    // which triggers a rebuild.
    throttler.throttle {
      if (tryWithTimeoutFn()(client.pingCmd().exec()).isFailure) {
        rebuild()
      }
    }

    // Even if tried to rebuild, client might still not be good
    if (lastError != null) {
      // Derefencing null will throw NPE anyways. Let's throw the actual error last recorded
      // to give user more hint to what's wrong.
      // Downside is the original stack trace is slightly lost, but that's the trade off
      throw lastError
    }
  }

  def safeClient: DockerClient = {
    ensure()
    client
  }

  def awaitCallback[C <: AsyncDockerCmd[C, R], H <: ResultCallbackTemplate[H, R], R](
    cmd: AsyncDockerCmd[C, R],
    callback: ResultCallbackTemplate[H, R]): Unit = {
    // This is the way how async command is executed in DefaultInvocationBuilder (the exec method).
    // AFAIK, though the async command returns immediately, the safeClient (DefaultInvocationBuilder)
    // is actually a resource holder (the netty based http client). If the DefaultInvocationBuilder
    // is treated as resource by anyone who use it, the resource will be disposed before the command handler
    // (AsyncResultCallback here) finishes, resulting in connection closed before data can be successfully
    // piped down.
    //
    // Thus we put everything inside try...finally block here and wait for the handler
    // to complete before closing it.
    safeClient;
    val handler = cmd.exec(callback)
    try {
      handler.awaitCompletion()
    } finally {
      handler.close()
    }
  }

  def getEventCmd(): EventsCmd = safeClient.eventsCmd()

  def getStatsCmd(containerId: String): StatsCmd = {
    safeClient.statsCmd(containerId)
  }

  private def baseLogContainerCmd(containerId: String): LogContainerCmd = {
    safeClient
      .logContainerCmd(containerId)
      .withStdOut(true)
      .withStdErr(true)
      .withTimestamps(true)
      .withFollowStream(true)
  }

  def getLogContainerCmd(containerId: String, lastTimestamp: Long): LogContainerCmd = {
    // The since argument is in whole seconds, so log lines may be duplicated on resumption.
    val since: Int = (lastTimestamp / 1000).toInt
    // Milliseconds are truncated to whole seconds, e.g. 12345678 gives 12345. toInt wraps for
    // second counts above Int.MaxValue.
    info(s"Resuming docker log collection from ${lastTimestamp}, withSince(${since})")
    baseLogContainerCmd(containerId).withSince(since)
  }

  def getLogContainerCmd(containerId: String): LogContainerCmd = {
    info("Starting docker log brand new")
    baseLogContainerCmd(containerId).withTailAll()
  }

  def getDockerApiVersion: DockerApiVersion = getVersion.apiVersion

  def getVersion: DockerVersion = DockerVersion(withTimeoutRetry() {
    safeClient.versionCmd().exec()
  })

  def isResumable: Boolean = getVersion.apiVersion.isResumable

  def listContainers(activeOnly: Boolean = false): List[Container] = {
    debug(getDockerInfo)
    var cmd = safeClient.listContainersCmd()
    // Without withShowAll only running containers are listed.
    if (!activeOnly) cmd = cmd.withShowAll(true)

    // A container with no names is filtered by the empty string.
    cmd
       .exec()
       .asScala
       .filter { c => config.filterName(c.getNames.headOption.getOrElse("")) }
       .toList
  }

  def getContainer(containerId: String): DockerContainer = {
    try {
      DockerContainer(safeClient.inspectContainerCmd(containerId).exec())
    } catch {
      // Returns null for an unknown container, so callers must handle null.
      case e: NotFoundException => null
    }
  }

  def isContainerRunning(containerId: String): Boolean = {
    // This is kinda heavy... Not sure why don't they have a light api don't need to issue HTTP request
    try {
      // A null from getContainer raises an NPE here, which the catch turns into false.
      getContainer(containerId).running
    } catch {
      case ex: Exception =>
        warn(s"inspectContainerCmd(${containerId}) failed. Assume it's not running")
        false
    }
  }

  /**
   * Uses client directly rather than safeClient, so it never triggers a rebuild; each failing call
   * is replaced by a text message.
   */
  private def getDockerInfo: String = {
    s"""
       |  docker info:
       |       ${Try(client.infoCmd().exec().toString).getOrElse("Fail to call docker info")}
       |
       |  docker version:
       |       ${Try(client.versionCmd().exec().toString).getOrElse("Fail to call docker version")}
       |
       |  docker ps:
              ${Try {
                 client.listContainersCmd().withShowAll(true).exec().asScala.map { c =>
                   // Inspect the containers one by one; a failed inspect is reported in place
                   // of its result.
                   def inspect: String = Try(client.inspectContainerCmd(c.getId).exec().toString) match {
                     case Success(r) => r
                     case Failure(ex) => s"Failed to inspect container ${c.getId} because of [${ex
                           .getMessage}]"
                   }

                   s"""
           |  Container - ${c.getId}:${c.getNames.head}
           |    ${c.toString}
           |
           |  Inspect: ${inspect}
        """.stripMargin
                 }.mkString("\r\n")
              }.getOrElse("Fail to call docker ps")}
    """.stripMargin
  }

  def close(): Unit = {
    // Closing mid-rebuild would be undone by the rebuild, so it is only flagged and rebuild()
    // closes afterwards.
    if (rebuilding) {
      closing = true
    } else {
      cleanupClientSilently()
    }
  }
}
