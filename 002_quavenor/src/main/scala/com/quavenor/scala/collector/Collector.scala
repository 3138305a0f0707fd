/*
 * Starts the collector, either under the service wrapper or on its own: main hands a new Collector
 * to WrapperManager, whose start calls Collector.run and keeps the returned Running, so stop can
 * later shut everything down. run reads the command-line options and config/user.properties,
 * prepares local state and remote configuration, and registers when needed. It then wires the
 * transmitters, protocols, blades, sinks, persistent queues, pipelines, senders and monitors. Next
 * it binds each state-machine event to an action, starts the local blades and pipelines, and lets
 * the first registration ping choose online or offline. The Running closure stops these parts in a
 * fixed order, most of them inside a Try so that one failure doesn't skip the rest.
 */
package com.quavenor.scala.collector

import java.io.File
import java.nio.charset.StandardCharsets
import java.util.concurrent.{Executors, TimeUnit}

import com.quavenor.collector._
import com.quavenor.collector.auth.{CollectorRegistrationManager, PropertiesCollectorCredentialStore, RegistrationResultSerializer}
import com.quavenor.collector.blade._
import com.quavenor.collector.blade.docker.{DockerLogBlade, DockerStatsBlade}
import com.quavenor.collector.blade.forwarding.{SinkPipelineDirectory, SinkPipelineDirectorySaver}
import com.quavenor.collector.blade.forwarding.archive.InMemoryCredentialsLookup
import com.quavenor.collector.blade.script.{AlertBlade, ScriptBlade}
import com.quavenor.collector.blade.sigar.SystemStatsBlade
import com.quavenor.collector.blade.wildcard.LocalWildcardBlade
import com.quavenor.collector.blade.wildcard.remote.{RemoteWildcardBlade, RemoteWildcardMultiBlade}
import com.quavenor.collector.blade.win._
import com.quavenor.collector.canonical.RegistrationStatus
import com.quavenor.collector.command._
import com.quavenor.collector.configuration.{CollectorDynamicConfiguration, CommandLineConfiguration}
import com.quavenor.collector.input.MessageForForwarderWithPosition
import com.quavenor.collector.monitoring.{CollectorMetricsLogDumper, CollectorResourceMonitor, ThreadDumpingMonitor}
import com.quavenor.collector.quota.QuotaManagerStubBuilder
import com.quavenor.collector.state.{CollectorControl, HeartbeatManager, ScalaTransition}
import com.quavenor.collector.state.CollectorControl._
import com.quavenor.collector.upgrade.{HttpResourceDownloader, UpgradeManager}
import com.quavenor.interchange.collector.{SourceType, SyncMode}
import com.quavenor.interchange.collector.quota.ResourceType
import com.quavenor.interchange.collector.v1.InboundCollectorProtocol
import com.quavenor.interchange.types.CollectorId
import com.quavenor.util.Util
import com.quavenor.util.log.Logging
import com.quavenor.util.queue.PersistentDataQueue
import com.quavenor.util.types.Password
import org.apache.commons.cli.{DefaultParser, Options}
import org.apache.commons.configuration.{CompositeConfiguration, Configuration, PropertiesConfiguration}
import org.apache.commons.io.FileUtils
import org.digitalresearch.avrox.messaging.{LocalProtocolRegistry, ReceiverPiggybackTransmitter, SpecificConsumer}
import org.hyperic.sigar.Sigar
import org.tanukisoftware.wrapper.{WrapperListener, WrapperManager}

import scala.util.Try

/**
 * The collector's start: builds the control plane, the data plane and the state machine from the
 * collector home (the working directory) and sets them going. Runs under the service wrapper or
 * on its own.
 */
class Collector extends WrapperListener with Logging {
  /**
   * None until the wrapper calls start, so a stop that comes before any start only returns the
   * exit code.
   */
  private var running: Option[Collector.Running] = None

  /**
   * Returning null tells the wrapper that startup succeeded; an exception thrown by run propagates
   * to the wrapper instead.
   */
  override def start(args: Array[String]): Integer = {
    running = Some(Collector.run(args))
    null
  }

  override def stop(exitCode: Int): Int = {
    running.foreach(_.shutdown())
    exitCode
  }

  /**
   * Only when the collector runs outside the native wrapper does a control event end the JVM here,
   * with exit code 0; under the wrapper, this method does nothing.
   */
  override def controlEvent(event: Int): Unit = {
    if (!WrapperManager.isControlledByNativeWrapper) WrapperManager.stop(0)
  }
}

object Collector extends Logging {
  /**
   * The alias that register, the startup ping and the collectorId lookup all use for the
   * collector's own credentials.
   */
  val MAIN_CREDENTIAL_ALIAS = "main"

  @volatile var deploymentName: Option[String] = None
  /**
   * Written at the end of register from the stored main credentials, and None when there are none;
   * volatile so that threads other than the starting one see the value.
   */
  @volatile var collectorId: Option[CollectorId] = None

  /**
   * Each name becomes a long option that takes a value, so boolean settings such as ephemeral are
   * given as text (for example --ephemeral true) and read later with getBoolean.
   */
  private val OptionNames = List("name", "url", "token", "accessid", "accesskey", "sources", "syncSources", "ephemeral",
    "clobber", "hostName", "timeZone", "category", "description", "fields", "targetCPU", "skipAccessKeyRemoval",
    "disableUpgrade", "enableScriptSource", "enableActionSource")

  def main(args: Array[String]): Unit = WrapperManager.start(new Collector, args)

  /**
   * Gives the plain files directly inside dir, sorted by name; subdirectories are dropped. A path
   * that is missing or isn't a directory gives an empty Seq.
   */
  def getListOfFiles(dir: String): Seq[File] = {
    val d = new File(dir)
    if (d.isDirectory) d.listFiles.filter(_.isFile).sortBy(_.getName).toSeq else Seq.empty
  }

  /** The parts a running collector stops on exit. */
  class Running(stopAll: () => Unit) {
    def shutdown(): Unit = stopAll()
  }

  /**
   * The order of the steps matters: remote configuration must exist before registerBlades reads
   * it, registration must finish before any transmitter is built, and the state transitions must
   * be bound before the first ping can fire online or offline.
   */
  def run(args: Array[String]): Running = {
    // command line, then config/user.properties
    val options = new Options
    // The short name is null, so only the --name form exists, and each option's description is its
    // own name.
    OptionNames.foreach(n => options.addOption(null, n, true, n))
    val cmdConf = new CompositeConfiguration()
    // The command line is added first, so for a key set in both places its value wins over
    // user.properties.
    cmdConf.addConfiguration(new CommandLineConfiguration(new DefaultParser().parse(options, args)))
    // The working directory is taken as the collector home, and all local state, config and cache
    // directories are found under it.
    val home = new File(System.getProperty("user.dir"))
    val userProps = new File(home, "config/user.properties")
    if (userProps.exists) cmdConf.addConfiguration(new PropertiesConfiguration(userProps))

    // local state, dynamic and remote configuration
    val lsm = new LocalStateManager(home)
    lsm.init
    // The configuration store file is created before RemoteConfiguration is built on top of it.
    lsm.localConfigurationStore.createNewFile()
    CollectorDynamicConfiguration.initialize()
    // The callback handed to RemoteConfiguration calls each function in the collection it
    // receives.
    val remote = new RemoteConfiguration(lsm.localConfigurationStore, _.foreach(_()))
    // Published globally; registerBlades reads it further down to choose the remote Windows event
    // log blade.
    CollectorProperties.remoteConfOpt = Some(remote)

    // state machine and receiver URL
    val control = CollectorControl(e => warn(s"Event '${e.getId}' is not allowed in state '${e.getContext.getCurrentState.getId}'"))
    val urls = new ReceiverUrlSync(cmdConf, remote, control, allowChangingUrls = true)

    // registration
    val regMgr = new InstalledRegistrationManagerBuilder().build(urls, new PropertiesCollectorCredentialStore(lsm.credentialsDir), lsm)
    // If registration is needed and fails, register throws IllegalStateException, and run ends
    // before any data plane part is built or started.
    register(cmdConf, regMgr, lsm)

    // transmitters and the outbound protocol
    val tf = new CommonHttpTransmitterFactory(urls, regMgr, control)
    // The same registry serves both directions: the outbound protocol is built on it, the inbound
    // handler is registered into it, and the response receiver's consumer reads from it.
    val registry = new LocalProtocolRegistry()
    val outbound = new InstalledOutboundProtocolBuilder().build(registry, tf.baseTransmitter)

    // blades
    val scheduler = Executors.newScheduledThreadPool(4)
    val ctx = new LocalBladeContext
    ctx.setScheduledExecutor(scheduler)
    // Stays None when constructing Sigar or the monitor throws, and the collector then runs
    // without a CPU monitor.
    ctx.cpuMonitor = Try(new CollectorResourceMonitor(new Sigar)).toOption
    ctx.cpuMonitor.foreach(_.initialize(remote))
    val bm = new LocalBladeManager(ctx)
    bm.setLocalBladeRepository(lsm.localBladeRepository)
    // Must run after remoteConfOpt is set, since the mapping for remote Windows event logs depends
    // on it.
    registerBlades()

    // sinks
    val credentialsLookup = new InMemoryCredentialsLookup(outbound)
    val localSinks = new LocalSinkPipelineDirectory(credentialsLookup, bm, outbound, CollectorProperties.AttachMetadataWithForwardingLogs.get)
    val sinkDir = new SinkPipelineDirectory[MessageForForwarderWithPosition](localSinks.createPipeline, lsm.collectorSinkCacheDir,
      credentialsLookup.updateRoleArnToSinksMap)
    ctx.sinkDirectoryOpt = Some(sinkDir)
    bm.sinkSaverOpt = Some(new SinkPipelineDirectorySaver(sinkDir))

    // persistent queues and the collector pipelines
    val logQueue = new PersistentDataQueue[ReceiverMessage](CollectorProperties.QueueMaxMemoryMb.get * 1024 * 1024,
      CollectorProperties.QueueMaxDiskGb.get * 1024 * 1024 * 1024, None, lsm.collectorCacheDir, "log", ReceiverMessage.Serializer)
    val metricsQueue = new PersistentDataQueue[ReceiverMessage](CollectorProperties.MetricsQueueMaxMemoryMb.get * 1024 * 1024,
      CollectorProperties.MetricsQueueMaxDiskGb.get * 1024 * 1024 * 1024, None, lsm.collectorMetricsCacheDir, "metrics",
      ReceiverMessage.Serializer)
    // Both queues are started before the pipelines that fill them are built and handed to the
    // blade manager.
    logQueue.start()
    metricsQueue.start()
    val logPipeline = new LogCollectorPipeline(logQueue, registry)
    val metricsPipeline = new MetricsCollectorPipeline(metricsQueue, registry)
    bm.setPipelines(logPipeline.pipeline, metricsPipeline.pipeline, remote)

    // upgrades
    val downloader = new HttpResourceDownloader(urls, regMgr)
    val upgradeManager = new UpgradeManager(downloader, control, lsm, outbound, bm)
    val disableUpgrade = cmdConf.getBoolean("disableUpgrade", false)
    // The periodic upgrade check is skipped when disableUpgrade is set, but cleanup after an
    // upgrade restart still runs regardless of that flag.
    if (!disableUpgrade) upgradeManager.scheduleUpgradeCheck(scheduler)
    lsm.isRestartFromUpgrade.foreach(_ => upgradeManager.cleanupAfterRestart())

    // monitors and the command channel
    val threadDumpingMonitor = new ThreadDumpingMonitor
    val commandProcessors = new CommandProcessorRegistryImpl
    // FetchConfigCommand is the only command with a processor registered here.
    commandProcessors.registerProcessor(classOf[FetchConfigCommand], new FetchConfigProcessor(outbound))
    val commandChannel = new CommandChannelManager(downloader, commandProcessors, outbound)

    // the inbound protocol, fed by frames that come back in the answers
    val handler = new InstalledInboundProtocolBuilder().build(bm, sinkDir, remote, control, upgradeManager, outbound, lsm,
      cmdConf.getBoolean("enableScriptSource", CollectorProperties.EnableScriptSource.get),
      cmdConf.getBoolean("enableActionSource", CollectorProperties.EnableActionSource.get), disableUpgrade,
      Some(threadDumpingMonitor), Some(commandChannel), None, Some(credentialsLookup))
    // After this registration, frames that come back piggybacked on the transmitter's answers are
    // decoded and dispatched to the handler. The cast throws ClassCastException when the base
    // transmitter isn't a ReceiverPiggybackTransmitter.
    registry.register(classOf[InboundCollectorProtocol], handler)
    val responseReceiver = new ResponseMessageReceiver(new SpecificConsumer(registry),
      tf.baseTransmitter.asInstanceOf[ReceiverPiggybackTransmitter])
    tf.piggyBackReceiver = responseReceiver

    // quota
    val quota = new QuotaManagerStubBuilder(handler, outbound)
    // The inputs quota enforcer goes into the blade context, while the senders below each build
    // their own enforcer for their resource type.
    ctx.enforcer = Some(quota.build(ResourceType.Inputs, QuotaManagerStubBuilder.QuotaBatchSizeKey, 0L))

    // senders
    val logSender = new CommonsHTTPSender(tf, logQueue, remote, Some(scheduler),
      quotaEnforcer = Some(quota.build(ResourceType.Senders, QuotaManagerStubBuilder.QuotaBatchSizeKey, 0L)),
      senderName = HTTPSenderType.LogSender)
    val metricsSender = new CommonsHTTPSender(tf, metricsQueue, remote, Some(scheduler),
      quotaEnforcer = Some(quota.build(ResourceType.MetricDatapointSenders, QuotaManagerStubBuilder.MetricsQuotaBatchSizeKey, 0L)),
      senderName = HTTPSenderType.MetricsSender)
    // Assigned after the handler is built, because the handler exists before the senders do.
    handler.metricsSender = Some(metricsSender)
    // One flow controller per queue and sender pair; Running invalidates them outside any Try.
    val flowControllers = List(new EventFlowController(ctx, logQueue, logSender, scheduler),
      new EventFlowController(ctx, metricsQueue, metricsSender, scheduler))

    // heartbeat, configuration, sources sync, recovery, metrics log
    val heartbeat = new HeartbeatManager
    // All of the heartbeat's collaborators are set before the state machine can start it.
    heartbeat.outboundCollectorProtocol = outbound
    heartbeat.registrationManager = regMgr
    heartbeat.collectorControl = control
    heartbeat.bladeManager = bm
    heartbeat.localStateManager = lsm
    // The pulse comes from remote configuration and defaults to 30000 ms, which is 30 seconds.
    val retriever = new ConfigurationRetriever(remote.getInt("config.retriever.pulse", 30000))
    retriever.setOutboundCollectorProtocol(outbound)
    // A JSON sync manager exists only when syncSources is given, reading the same path that
    // register used.
    val jsonSync = Option(cmdConf.getString("syncSources")).map(JsonSyncManager(_, regMgr))
    val recoverer = new MessageRecoverer(tf, scheduler)
    val metricsLog = new CollectorMetricsLogDumper(scheduler, CollectorProperties.CollectorDumperThreadFrequency.get,
      TimeUnit.MILLISECONDS)

    // the state machine's transitions, local blades, then online through the heartbeat's ping
    val pipelines = List(logPipeline, metricsPipeline)
    val senders = List(logSender, metricsSender)
    // Going online starts the heartbeat and the retriever, switches the pipelines online, starts
    // the senders, and starts the blades last.
    def goOnline(): Unit = {
      heartbeat.start
      retriever.start
      pipelines.foreach(_.onOrOffLine(true))
      senders.foreach(_.start())
      bm.start
    }
    // Going offline stops the senders before the pipelines go offline, then starts the heartbeat
    // and pauses it for one pulse; the stop and start events also run this.
    def goOffline(): Unit = {
      senders.foreach(_.stop())
      pipelines.foreach(_.onOrOffLine(false))
      retriever.pause
      heartbeat.start
      heartbeat.pause(heartbeat.pulse)
    }
    // Each call binds an event name, valid from the listed states, to a target state and an
    // action. For example, pause is only valid from Online and stops the blades, and online from
    // Paused then runs goOnline again. An event from any other state reaches the warning handler.
    ScalaTransition.transition(Array(Initializing, Offline, Paused), "online", Online)(_ => goOnline())
    ScalaTransition.transition(Array(Initializing, Online, Paused, Stopped), "offline", Offline)(_ => goOffline())
    ScalaTransition.transition(Array(Online, Paused), "configured", Online)(retriever.configured)
    ScalaTransition.transition(Array(Online), "pause", Paused)(_ => bm.stop)
    ScalaTransition.transition(Array(Initializing, Offline, Online, Paused, Deactivate), "stop", Stopped)(_ => goOffline())
    ScalaTransition.transition(Array(Stopped, Upgrading), "start", Offline)(_ => goOffline())
    ScalaTransition.transition(Array(Online, Paused, Offline), "deactivate", Deactivate) { _ =>
      bm.stop
      retriever.pause
    }
    ScalaTransition.transition(Array(Online, Paused, Offline, Deactivate), "upgrading", Upgrading) { _ =>
      bm.stop
      senders.foreach(_.stop())
    }

    // Local blades are configured before the pipelines start, and the first ping then triggers
    // control.online or control.offline.
    bm.localConfigure
    pipelines.foreach(_.start)
    metricsLog.start
    jsonSync.foreach(_.start())
    regMgr.pingOnceInitialized(heartbeat, control.online, control.offline)
    recoverer.start() // after the first ping: its first pass runs only when online

    // Shutdown first stops the sources of new work (sync, commands, heartbeat, retriever, blades),
    // then saves the blades and stops the sink pipelines, senders and collector pipelines. The
    // queues are stopped after everything that writes to them, and the scheduler last.
    new Running(() => {
      Try(jsonSync.foreach(_.stop(false)))
      Try(commandChannel.stop())
      Try(heartbeat.stop(false))
      Try(retriever.stop(false))
      Try(bm.stop)
      Try(bm.saveBlades())
      sinkDir.sinks.foreach(s => Try(sinkDir.pipelineFor(s.id).stop())) // what they hold goes to their disk queues
      flowControllers.foreach(_.invalidate())
      senders.foreach(s => Try(s.stop()))
      pipelines.foreach(p => Try(p.stop))
      Try(recoverer.stop())
      Try(metricsLog.stop)
      Try(logQueue.stop())
      Try(metricsQueue.stop())
      // shutdownNow interrupts tasks still running on the shared pool and drops any scheduled
      // ones.
      scheduler.shutdownNow()
      Try(com.quavenor.collector.scheduler.QuartzScheduler.shutDown())
    })
  }

  /**
   * Checks the stored credentials; registers with the configured token or access key when there are
   * none or the service rejected them; writes the result where the installer waits for it.
   */
  private def register(conf: Configuration, regMgr: CollectorRegistrationManager, lsm: LocalStateManager): Unit = {
    // An empty access id rules out access-key credentials further down, even when an access key is
    // configured.
    val accessId = conf.getString("accessid", "")
    regMgr.ping(Util.noop(), Util.noop(), MAIN_CREDENTIAL_ALIAS, 5000, checkCredentials = true, infinite = true)
    // An IOException becomes ServerError, which is neither None nor InvalidKey, so the stored
    // credentials are kept and registration is skipped.
    val status = try regMgr.checkRegistration(MAIN_CREDENTIAL_ALIAS, accessId) catch {
      case e: java.io.IOException => // stored credentials, service unreachable: start offline with them
        warn(e, "The service can't be reached to check the credentials"); RegistrationStatus.ServerError
    }
    if (status == RegistrationStatus.None || status == RegistrationStatus.InvalidKey) {
      // A token takes precedence over an access key, and an access key counts only with a
      // non-empty access id; with neither, register is still called with
      // InvalidRegistrationCredentials.
      val credentials = (Option(conf.getString("token")), Option(conf.getString("accesskey"))) match {
        case (Some(token), _) => TokenRegistrationCredentials(Password(token))
        case (_, Some(key)) if accessId.nonEmpty => AccessKeyRegistrationCredentials(accessId, Password(key))
        case _ => InvalidRegistrationCredentials("Neither a token nor an access id and key is configured")
      }
      // syncSources takes precedence and selects JSON sync mode; sources reads the file as UTF-8
      // in UI mode; with neither, the source is empty and the mode is UI.
      val (sources, syncMode) = (Option(conf.getString("syncSources")), Option(conf.getString("sources"))) match {
        case (Some(sync), _) =>
          val json = JsonSyncManager(sync, regMgr).generateSourceJson()
          (SyncSource(json, new File(sync)), SyncMode.Json)
        case (_, Some(file)) =>
          (NonSyncSource(FileUtils.readFileToString(new File(file), StandardCharsets.UTF_8), new File(file)), SyncMode.UI)
        case _ => (EmptySource(), SyncMode.UI)
      }
      def opt(key: String) = Option(conf.getString(key))
      // The collector name defaults to the local host name, and any optional setting that is
      // missing is passed as None.
      val result = regMgr.register(CollectorParameters(MAIN_CREDENTIAL_ALIAS, credentials,
        conf.getString("name", java.net.InetAddress.getLocalHost.getHostName), conf.getBoolean("ephemeral", false),
        conf.getBoolean("clobber", false), sources, syncMode, opt("hostName"), opt("timeZone"), opt("category"),
        opt("targetCPU"), opt("description"), conf.getBoolean("skipAccessKeyRemoval", false), opt("fields")))
      // The result is written before success is checked, so the file for the installer is produced
      // even when registration fails.
      FileUtils.writeStringToFile(new File(lsm.collectorConfigDir, ".installerResult"),
        new RegistrationResultSerializer().serialize(result), StandardCharsets.UTF_8)
      if (!result.success) throw new IllegalStateException(s"Registration failed: ${result.message}")
    }
    // Read from the credential store after any registration, so it also picks up credentials that
    // were just stored.
    collectorId = regMgr.credentials(MAIN_CREDENTIAL_ALIAS).map(_.credentials.collectorId)
  }

  /** The blade class for each source type (the local-file types once, their legacy name beside). */
  private def registerBlades(): Unit = {
    import SourceType._
    // The legacy LocalFileCat name resolves to the LocalFile type, Graphite and StreamingMetrics
    // share one blade class, and the Windows event log blades switch to their JNI versions based
    // on properties. Without remote configuration, the non-JNI remote blade is used.
    Blade.registerMapping(RemoteFile, classOf[SshTailFileBlade])
    Blade.registerMapping(LocalFile, classOf[LocalWildcardBlade])
    Blade.registerLegacyMapping(LocalFileCat.toString, LocalFile)
    Blade.registerMapping(RemoteFileV2, classOf[RemoteWildcardMultiBlade])
    Blade.registerMapping(RemoteFileV2Internal, classOf[RemoteWildcardBlade])
    Blade.registerMapping(Syslog, classOf[SyslogBlade])
    Blade.registerMapping(Graphite, classOf[StreamingMetricsBlade])
    Blade.registerMapping(StreamingMetrics, classOf[StreamingMetricsBlade])
    Blade.registerMapping(Script, classOf[ScriptBlade])
    Blade.registerMapping(Alert, classOf[AlertBlade])
    Blade.registerMapping(SystemStats, classOf[SystemStatsBlade])
    Blade.registerMapping(DockerLog, classOf[DockerLogBlade])
    Blade.registerMapping(DockerStats, classOf[DockerStatsBlade])
    Blade.registerMapping(LocalWindowsEventLog,
      if (CollectorProperties.WinLocalJNIBladeConfiguration.get) classOf[WinEventLogJNILocalBlade] else classOf[LocalWinEventLogBlade])
    Blade.registerMapping(RemoteWindowsEventLog,
      if (CollectorProperties.remoteConfOpt.exists(_.getBoolean("windows.remote.jni", false))) classOf[WinEventLogJNIRemoteBlade]
      else classOf[RemoteWinEventLogBlade])
    Blade.registerMapping(LocalWindowsPerfMon, classOf[LocalWindowsPerfMonBlade])
    Blade.registerMapping(RemoteWindowsPerfMon, classOf[RemoteWindowsPerfMonBlade])
    Blade.registerMapping(ActiveDirectory, classOf[WinActiveDirectoryInventoryBlade])
  }
}
