package com.quavenor.collector

import com.netflix.config.scala._
import com.quavenor.collector.processor.MetricsMessagePiler.{DefaultMaxMessageCountPerPile, DefaultMaxMessageSizePerPile, DefaultWindowSizeMillis}
import com.quavenor.collector.processor.{LogMessagePiler, LogPileAggregator, MetricsPileAggregator}
import com.quavenor.util.io.SizeConstants
import com.quavenor.util.queue.FileBackedDataQueue
import com.quavenor.util.time.TimeConstants

/**
 * Each val here is built once, when this object is first touched. Values read through get() follow
 * later config changes, but any default computed from another call (another property, the CPU
 * count) is fixed at that moment.
 */
object CollectorProperties extends DynamicProperties {
  /**
   * Stays None until a remote configuration is assigned, so anything reading it before then sees
   * the built-in behaviour.
   */
  var remoteConfOpt: Option[RemoteConfiguration] = None

  /**
   * Re-evaluated on every call, so it follows remoteConfOpt being replaced. It is false when no
   * remote configuration is set or when "use.fips.jce" is absent from it.
   */
  def fipsEnabled: Boolean = {
    remoteConfOpt.exists(conf =>
      conf.getBoolean("use.fips.jce", false))
  }

  import TimeConstants.TimeIntWrapper
  import SizeConstants.wrapIntToSize

  /**
   * Both script and action sources are off unless explicitly enabled.
   */
  val EnableScriptSource = dynamicBooleanProperty("enableScriptSource", default = false)
  val EnableActionSource = dynamicBooleanProperty("enableActionSource", default = false)

  /**
   * With the default of 0 there is no registration delay.
   */
  val CollectorRegistrationDelay = dynamicLongProperty("collector.registration.delay.ms", default = 0)

  val DateStamperFormat = dynamicStringProperty("forwarding.hcp.dateStamperFormat", default = "yyyy-MM-dd")

  // Max size of a expression used for grouping reported files
  val FingerprintSize = dynamicIntProperty("collector.wildcard.fpSize", default = 2048)

  // Default expression matcher type used for matching listed files
  val RegexPathExpressionMatcher = dynamicStringProperty("collector.wildcard.pathMatcher", default = "RegexPathExpressionMatcher")

  // structure cache is used by the SigarFileTreeVisitor and the DirectoryWalker
  // cache ttl for MatchingTree's IndexedNode cache
  val DirectoryNodeCacheTtl: DynamicLongProperty = dynamicLongProperty(
    "source.scan.file.cacheTtl",
    default = 30 minutesAsMs)

  val DockerMaxConnections: DynamicIntProperty = dynamicIntProperty("docker.maxPerContainerConnections", default = 40) // number of connections created to each container
  val DockerMaxContainerErrorPerMinute: DynamicIntProperty = dynamicIntProperty("docker.maxContainerErrorPerMinute", default = 20) // number of connections error to each container
  val DockerBlockProblematicContainerMs: DynamicLongProperty = dynamicLongProperty("docker.blockProblematicContainerInMs", default = 15 minutesAsMs) // how long a problematic container is blocked
  /**
   * The default is null rather than an empty string, so callers see null when no version is
   * configured.
   */
  val DockerApiVersion: DynamicStringProperty = dynamicStringProperty("docker.apiVersion", default = null) //Docker api version set by customer (e.g. v1.41)
  val DockerReadTimeoutInMinute: DynamicIntProperty = dynamicIntProperty("docker.readTimeoutInMinute", default = 30) // docker client socket read timeout

  val DiagnosticHttpAppenderDisable: DynamicBooleanProperty = dynamicBooleanProperty("httpAppender.disable", default = false)

  /**
    * Adjust the cache expiration so that it is smaller than receiver's blacklist expiration.
    */
  val MetadataCacheExpirationSeconds: DynamicIntProperty =
    // In seconds: 600 is 10 minutes. Raising it past the receiver's blacklist expiration breaks
    // the rule stated above.
    dynamicIntProperty("metadata.cache.expiration.sec", default = 600)

  val AwsMetadataBaseUrl: DynamicStringProperty = dynamicStringProperty("aws.metadata.cache.url",
    default = "http://169.254.169.254/latest/dynamic/instance-identity/document")

  /**
   * Controls whether the token-less instance-metadata style may be used when the token style is
   * not available. The token URL, header names and TTL below belong to the token style.
   */
  val AwsMetadataEnableImdsV1Fallback: DynamicBooleanProperty = dynamicBooleanProperty(
    "aws.metadata.cache.enable.imds.v1.fallback", default = true)

  val AwsMetadataV2TokenHeader = dynamicStringProperty("aws.metadata.cache.v2.token.header",
    default = "X-aws-ec2-metadata-token")

  val AwsMetadataV2TokenRequestUrl = dynamicStringProperty("aws.metadata.cache.v2.token.request.url",
    default = "http://169.254.169.254/latest/api/token")

  /**
   * The value is in seconds even though it is derived from ms helpers. For example, 6 hours =
   * 21,600,000 ms, divided by 1,000 ms gives 21,600 seconds.
   */
  val AwsMetadataV2TokenTtlSeconds: DynamicLongProperty = dynamicLongProperty("aws.metadata.cache.v2.token.ttl.seconds",
    default = 6.hoursAsMs / 1.secondsAsMs)

  val AwsMetadataV2TokenTtlHeader = dynamicStringProperty("aws.metadata.cache.v2.token.ttl.header",
    default = "X-aws-ec2-metadata-token-ttl-seconds")

  val AwsMetadataCacheEnabled: DynamicBooleanProperty = dynamicBooleanProperty("aws.metadata.cache.enabled", default = true)
  /**
   * An Int in milliseconds. 1000 is one second, the longest a single metadata fetch waits.
   */
  val AwsMetadataCacheFetchTimeout: DynamicIntProperty = dynamicIntProperty("aws.metadata.cache.fetch.timeout.ms", default = 1000)
  val RestForwardingIso8859Enabled = dynamicBooleanProperty("forwarding.http.iso8859", default = false)

  // set the path of the statically configured host key file
  // if this is not set, the default path is chosen based on the OS type
  val ServerHostKeyVerifierFile = dynamicStringProperty(
    "ssh.host.verify.file", default = null)

  // number of retries opening a remote file (e.g. number of times to initialize an sftp client)
  val SftpClientRemoteFileRetries = dynamicIntProperty("remote.file.connect.retries", default = 3)

  // Tcp syslog server configuration property to read the socket time out in ms
  val TcpSyslogServiceConfigTimeout = dynamicIntProperty("tcp.syslog.server.socket.timeout.ms", default = 2.minutesAsMs.toInt)

  // how often the Collector should log metrics to threaddump file
  // configured in milliseconds
  val CollectorDumperThreadFrequency = dynamicLongProperty(
    "collector.metrics.dumper.millis",
    default = 10 minutesAsMs)

  /* We wait this amount of time for it to stop, before interrupting and
   * destroying the thread. */
  val JsonSyncManagerWaitTimeBeforeStopMillis = dynamicLongProperty(
    "waiting.time.before.stop.thread",
    default = 15000L)

  /* The number of milliseconds to sleep after a failure, before trying again. */
  val JsonSyncManagerWaitTimeAfterFailureMillis = dynamicLongProperty(
    "json.sync.waiting.after.fail",
    default = 10 minutesAsMs)

  /* The amount of time the sync sleeps, between syncing collectors. */
  val JsonSyncManagerSleepTimeMillis = dynamicLongProperty(
    "json.sync.sleep.time", default = 1 secondsAsMs)

  /**
   * Together with the sleep below, the defaults give 3 retries with 5 seconds between them.
   */
  val CommonsHTTPTransmitterOfflineRetries = dynamicIntProperty(
    "offline.numRetries",
    default = 3)

  val CommonsHTTPTransmitterSleepBeforeRetriesMillis = dynamicLongProperty(
    "http.transmitter.retry.sleep.ms",
    default = 5 secondsAsMs)

  /*
   * Under normal conditions we will use file mode to read files for local files.
   * This property needs to be used as hint for specific mode of file reading override.
   * For example, "win_event_log" mode will read the windows events files the windows way.
   */
  val ControlledLocalFileInputType = dynamicStringProperty(
    "collector.localfile.inputType",
    default = null)

  /* The configuration property for windows event collection is not under
   * "collector.localFile" since this property depends on LinkType set when
   * gathering demographic information. We do not overwrite the LinkType
   * in the category
   */
  val LocalWindowsEventCollectionFlag = dynamicStringProperty(
    "local.win.event.collection.flag",
    default = null)

  /**
   * Null when unset, like the flag above.
   */
  val LocalWindowsEventCollectionLegacy = dynamicStringProperty(
    "local.win.event.collection.legacy",
    default = null)

  val StreamingMetricsGraphiteHostName = dynamicStringProperty("graphite.hostname", default = null)
  /**
   * The default is read from graphite.hostname once, at object initialisation. A later change to
   * graphite.hostname does not move this default. When neither key is set, get() yields null.
   */
  val StreamingMetricsHostName = dynamicStringProperty("streaming.metrics.hostname", default = StreamingMetricsGraphiteHostName.get())

  /* The Frequency in milliseconds with which we do thread dumping. */
  val ThreadDumpingFrequencyMillis = dynamicLongProperty(
    "threadDumps.frequencyMs",
    default = 1 minutesAsMs)

  /*
   * Enable or Disable thread dumping. ( For dev use only)
   */
  val ThreadDumpingEnabled = dynamicBooleanProperty(
    "threadDumps.enabled",
    default = false)

  /**
    * @return the maximum number of item reading threads we want deployed by the Wildcard File Blade.
    */
  val WildcardBladeMaxThreads = dynamicIntProperty("source.max.threads.num", default = 6)

  /**
    * A local file is considered old if the system time and last modified time
    * of the file exceeds this threshold (as read at the start of the job). Old
    * files have their own shared pool of message groups which has its own
    * max events per second which is usually much lower.
    */
  val OldFileThresholdMillis = dynamicLongProperty(
    "collector.localFile.oldThresholdMillis",
    default = 15 minutesAsMs)

  /**
    * Old files have a max events per second enforced across all old file readers
    * for a job.
    */
  val OldFileMaxEps = dynamicIntProperty("collector.localFile.oldFileMaxEps", default = 500)

  val WildcardInputsHandlerRemovedInputTimeoutMillis: DynamicLongProperty =
    // The default is passed positionally: 30 minutes, in ms.
    dynamicLongProperty("wildcard.inputs.handler.removed.input.timeout", 30 minutesAsMs)

  /* used in InputsHandler - around thread pool sizes */
  val WildCardInputsHandlerThreadsUpperBound = dynamicIntProperty("source.max.threads.num", default = Runtime.getRuntime.availableProcessors() * 3)

  /**
   * The Windows event log timings below are in milliseconds unless the type or key says otherwise.
   */
  val WinEventLogInitialSleepTimeMillis: DynamicLongProperty =
    dynamicLongProperty("collector.winlog.initial.sleep.ms", 10 secondsAsMs)

  val WinEventLogRetryMillis: DynamicLongProperty =
    dynamicLongProperty("collector.winlog.retryConnection", 15 secondsAsMs)

  /**
   * Declared Long although it is a count of records per catch-up query.
   */
  val WinEventLogCatchupQueryBatchSize: DynamicLongProperty =
    dynamicLongProperty("collector.winlog.queryBatchSize", default = 2000)

  val WinEventLogQueryShortWaitTimeMillis: DynamicLongProperty =
    // The short wait is 250 ms and the long wait below is 3,000 ms.
    dynamicLongProperty("collector.winlog.queryShortWaitTime", default = 250 milliseconds)

  val WinEventLogQueryLongWaitTimeMillis: DynamicLongProperty =
    dynamicLongProperty("collector.winlog.queryLongWaitTime", default = 3 secondsAsMs)

  val WinEventLogQueryDoCatchup: DynamicBooleanProperty =
    dynamicBooleanProperty("collector.winlog.queryDoCatchup", default = true)

  val WinEventLogBatchSize: DynamicIntProperty =
    dynamicIntProperty("localWindowsEventLog.batchSize", default = 512)

  val WinEventLogSleepIntervalMillis: DynamicLongProperty =
    // The default of 0 adds no pause between batches.
    dynamicLongProperty("localWindowsEventLog.sleepIntervalMs", default = 0)

  val WinEventLogRefreshLocalLogsNamesPeriodMillis: DynamicLongProperty =
    // One day is 86,400,000 ms. The event-session refresh below is one hour, 3,600,000 ms.
    dynamicLongProperty("refresh.local.log.names.period", 1 daysAsMs)

  val WinEventLogRefreshEventSessionPeriodMillis: DynamicLongProperty =
    dynamicLongProperty("refresh.event.session.period", 1 hoursAsMs)

  /* WMI Events Blade [general] */
  /**
    * The timeout to use when initially establishing a connection (or testing said connecting).
    * This is the equivalent to the WMI COM service property set level: WBEM_OPTION_WMI_CONNECTION_TIMEOUT
    */
  val WMISessionConnectionTimeoutMillis = dynamicLongProperty(
    "collector.winlog.dcom.connectionTimeout",
    default = 60 secondsAsMs)

  /* WMI Events Blade [manual queries] */
  /**
    * The timeout to use for event queries when executed manually.
    * This is the equivalent to the WMI COM query property set level: WBEM_OPTION_WMI_QUERYSESSION_TIMEOUT
    */
  val WMISessionQueryTimeoutMillis: DynamicLongProperty = dynamicLongProperty(
    "collector.winlog.dcom.querySessionTimeout",
    default = 30 secondsAsMs)

  /* WMI Events Blade [event notifications] */
  /**
    * The timeout to use for event notification queries. This sets the WMI COM service property set level:
    * WBEM_OPTION_WMI_NOTIFICATIONSESSION_TIMEOUT
    * WMI COM notification queries will wait up to this amount of time for an event to occur,
    * and send it back if it does. Otherwise it will give up.
    */
  val WMINotificationSessionTimeoutMillis: DynamicLongProperty = dynamicLongProperty(
    "collector.winlog.dcom.notificationSessionTimeout",
    default = 30 minutesAsMs)

  /**
   * Defaults to true, so the JNI-based local Windows blade is selected unless turned off.
   */
  val WinLocalJNIBladeConfiguration: DynamicBooleanProperty = dynamicBooleanProperty(
    "windows.local.jni", default = true)

  /**
    * Time to pass with zombie alert on queue before we declare him dead and terminate the
    * Collector for failing to drain the queue.
    */
  val AlertTTLMinutes = dynamicIntProperty("alerts.ttl.min", 3 * 60) // 3 hours

  /** Amount of memory to reserve for message queue. */
  val QueueMaxMemoryMb = dynamicIntProperty("queue.max.memory.mb", 8)

  /** Maximum amount of disk to use (rounded up to a GB) for message queue. */
  val QueueMaxDiskGb = dynamicLongProperty("queue.max.disk.gb", FileBackedDataQueue.DefaultMaxLogGigabytes)

  /** Amount of memory to reserve for message queue. */
  val MetricsQueueMaxMemoryMb = dynamicIntProperty("queue.metrics.max.memory.mb", 8)

  /** Maximum amount of disk to use (rounded up to a GB) for message queue. */
  val MetricsQueueMaxDiskGb = dynamicLongProperty("queue.metrics.max.disk.gb", FileBackedDataQueue.DefaultMaxMetricsGigabytes)

  /**
    * Collector starts deleting messages from the queue if available disk size drops below
    * this threshold.
    */
  val FreeSpaceThresholdPercentage = dynamicDoubleProperty("freeSpace.threshold.percent", 10)

  /**
    * Collector turn queue non-persistent if available memory exceeds
    * the max disk size + this threshold, and turn it back to persistent if available memory
    * falls below the max disk size - this threshold.
    */
  val PagingUpperBoundMb = dynamicLongProperty("paging.upperbound.mb", 2048)
  /**
   * Paired with PagingUpperBoundMb in the thresholds described above. The defaults are 2048 MB
   * upper and 32 MB lower.
   */
  val PagingLowerBoundMb = dynamicLongProperty("paging.lowerbound.mb", 32)

  /** During disk-based queue usage, how often to check the available disk space. */
  val QueueCheckingIntervalSeconds = dynamicIntProperty("queue.checking.interval.sec", 300)

  /**
   * Defaults live on the piler and aggregator companions, so changing those constants also changes
   * what these properties return when unset.
   */
  val LogMessagePilerWindowSizeMillis: DynamicLongProperty =
    dynamicLongProperty("collector.pipeline.windowSizeMillis", LogMessagePiler.DefaultWindowSizeMillis)

  val LogMessagePilerMaxMessageCount: DynamicIntProperty =
    dynamicIntProperty("collector.pipeline.maxMessageCount", LogMessagePiler.DefaultMaxMessageCountPerPile)

  val LogMessagePilerMaxMessagesSize: DynamicLongProperty =
    dynamicLongProperty("collector.pipeline.maxMessagesSize", LogMessagePiler.DefaultMaxMessageSizePerPile)

  // How long is the window of a metric message pile?
  val MetricsMessagePilerWindowSizeMillis: DynamicLongProperty =
    // The unqualified default names come from the MetricsMessagePiler import. LogMessagePiler has
    // constants with the same names, which is why the log-piler properties above qualify them.
    // Keep the two sets apart when editing.
    dynamicLongProperty("collector.pipeline.metrics.windowSizeMillis", DefaultWindowSizeMillis)

  // How many cumulative messages are allowed in a metric message pile?
  val MetricsMessagePilerMaxMessageCount: DynamicIntProperty =
    dynamicIntProperty("collector.pipeline.metrics.maxMessageCount", DefaultMaxMessageCountPerPile)

  // How large of a cumulative size of messages is allowed in a metric message pile?
  val MetricsMessagePilerMaxMessagesSize: DynamicLongProperty =
    dynamicLongProperty("collector.pipeline.metrics.maxMessagesSize", DefaultMaxMessageSizePerPile)

  // How many log message piles are allowed?
  val LogPileAggregatorMaxNumberPiles: DynamicIntProperty =
    dynamicIntProperty("pileAggregator.maxPiles", LogPileAggregator.DefaultMaxNumPiles)

  // How much time is allowed to pass between flushing aggregated and compressed log batches?
  val LogPileAggregatorFlushIntervalMillis: DynamicLongProperty =
    dynamicLongProperty("pileAggregator.period", LogPileAggregator.DefaultFlushInterval)

  val LogPileAggregatorMaxBatchPayloadSize: DynamicLongProperty =
    dynamicLongProperty("pileAggregator.maxBatchPayloadSize", LogPileAggregator.DefaultMaxBatchPayloadSize)

  // How many metric piles are allowed?
  val MetricsPileAggregatorMaxNumberPiles: DynamicIntProperty =
    dynamicIntProperty("pileAggregator.metrics.maxPiles", MetricsPileAggregator.DefaultMaxNumPiles)

  // How much time is allowed to pass between flushing aggregated and compressed metric batches?
  val MetricsPileAggregatorFlushIntervalMillis: DynamicLongProperty =
    dynamicLongProperty("pileAggregator.metrics.period", MetricsPileAggregator.DefaultFlushInterval)

  /**
    * To delete the Cacert file from node
    */
  val DeleteCacertFileFipsMode: DynamicBooleanProperty =
    // The key mixes capitals. Configuration must spell it exactly this way to take effect.
    dynamicBooleanProperty("delete.Cacert.File.Fips.Mode", false)

  val MetricsPileAggregatorMaxBatchPayloadSize: DynamicLongProperty =
    dynamicLongProperty("pileAggregator.metrics.maxBatchPayloadSize", MetricsPileAggregator.DefaultMaxBatchPayloadSize)

  // Wrapper message which indicates OOME
  val WrapperOutOomMessage: DynamicStringProperty =
    // The text is compared against wrapper output. Changing it changes which lines are recognised
    // as an out-of-memory or stop event.
    dynamicStringProperty("wrapper.out.oom", default = "The JVM has run out of memory.")

  val WrapperStopMessage: DynamicStringProperty =
    dynamicStringProperty("wrapper.out.stop", default = "Wrapper Stopped")

  val DevNullPipelineEnabled: DynamicBooleanProperty =
    dynamicBooleanProperty("enable.dev.null.pipeline.on.failure", default = true)

  val ForceStopInputThread: DynamicBooleanProperty =
    dynamicBooleanProperty("enable.force.stop.input.thread", default = false)

  /*
   * Local file scan interval in milliseconds
   */
  val LocalWildcardBladeScanInterval =
    dynamicLongProperty("local.file.scan.interval.ms", default = 2000)

  /**
   * metadata(_category, _sourceName, _sourceHost) sent with every POST request to receiver
   */
  val AttachMetadataWithForwardingLogs =
    // An Int rather than a Boolean. The default of 0 keeps metadata off forwarded requests.
    dynamicIntProperty("restForwardMetadata", default = 0)

  val BlockGzFiles: DynamicBooleanProperty =
    dynamicBooleanProperty("block.gz.files", default = true)

  val UseInitializeCollectorNTscript: DynamicBooleanProperty =
    dynamicBooleanProperty("enable.initializeNT.script", default = false)

  val EnableIngestAuditStore: DynamicBooleanProperty =
    dynamicBooleanProperty("collector.ingest.audit.enable", default = false)

  val IngestAuditStoreExpiryDuration: DynamicLongProperty =
    dynamicLongProperty("ingest.audit.store.expiry.milliseconds", 3 hoursAsMs)

  val IngestAuditStoreMemorySize: DynamicLongProperty =
    // With the size helper, this is 100 MB expressed in bytes, as the key name says.
    dynamicLongProperty("ingest.audit.store.memory.size.bytes", 100 MB)

  /**
   * These keys start with "receiver." even though they configure this collector's audit store.
   * Rename them only together with the config that sets them.
   */
  val IngestAuditStoreMonitorFrequency: DynamicLongProperty =
    dynamicLongProperty("receiver.ingest.audit.monitor.frequency.milliseconds", 1 minutesAsMs)

  val IngestAuditStoreMonitorAge: DynamicLongProperty =
    dynamicLongProperty("receiver.ingest.audit.monitor.age.milliseconds", 1 hoursAsMs)

  val NumberOfAuditStoreUnprocessedRecordsToBeLogged: DynamicIntProperty =
    dynamicIntProperty("audit.store.unprocessed.records.logging.threshold", default = 1000)

  /**
    * Flag to enable the accounting after every interval of messages committed.
    */
  val EnableAccountingDebuggingForCollectors: DynamicBooleanProperty =
    dynamicBooleanProperty("collector.accounting.debugging", default = false)

  val EnableAccountingForWildCardBlade: DynamicBooleanProperty =
    dynamicBooleanProperty("collector.wildcard.blade.accounting", default = false)

  val Archive5minIngestion: DynamicBooleanProperty =
    dynamicBooleanProperty("enable.5MinArchive.ingestion", default = true)

  val ExtraLogsForWinEventLogBlade: DynamicBooleanProperty =
    dynamicBooleanProperty("enable.debug.logs.jni.event.log", default = false)

  val MultilineInputSuspendDelayTime: DynamicLongProperty =
    dynamicLongProperty("collector.multiline.input.suspend.delay.time.ms", default = 10 secondsAsMs)

  val EnableMultilineInputSuspensionDelay: DynamicBooleanProperty =
    dynamicBooleanProperty("enable.multiline.input.suspension.delay", default = false)

  val EnableContinueCollectingOnRetry: DynamicBooleanProperty =
    dynamicBooleanProperty("enable.windows.events.collection.on.retry", default = false)

  val NumRetriesCollectingOnRetry: DynamicLongProperty =
    // Retries allowed while collection continues on retry. It only matters when the flag above is
    // enabled.
    dynamicLongProperty("windows.events.num.retries.collecting.on.retry", default = 2)

  val SkipWhileCatchingUpOnRepetition: DynamicBooleanProperty =
    dynamicBooleanProperty("skip.while.catching.up.repetition", default = false)

  val SkipNullSigarInputEnabled: DynamicBooleanProperty =
    dynamicBooleanProperty("skip.null.sigar.input.enabled", default = true)

  val SkipNullSigarInputCounter: DynamicLongProperty =
    // How many null Sigar inputs are skipped while the flag above is on. The default is 10.
    dynamicLongProperty("skip.null.sigar.input.counter", default = 10)

  val AllowEscapeSpecialCharactersInWindowsADLogs: DynamicBooleanProperty =
    dynamicBooleanProperty("collector.windows.active.directory.log.escape.special.characters", default = false)

  val ConstantSleepIntervalForRetryWindowsEvent: DynamicBooleanProperty =
    dynamicBooleanProperty("collector.windows.constant.sleep.interval.retry.windows.event", default = false)

  val AutomaticRetryEventCollection: DynamicBooleanProperty =
    dynamicBooleanProperty("collector.windows.automatic.retry.events.collection", default = false)

  val NumberOfEventsToSkipBeforeRestartingFromDefaultRecordNumber: DynamicLongProperty =
    // The default is 100,000 events.
    dynamicLongProperty("collector.number.events.skip.before.restarting", default = 100000)

  val ZstdCompressionEnabled: DynamicBooleanProperty =
    dynamicBooleanProperty("installed.collector.zstd.compression.enabled", default = true)

  /**
   * Level 7 applies to zstd compression, which the flag above turns on by default.
   */
  val ZstdCompressionLevel: DynamicIntProperty = dynamicIntProperty("installed.collector.zstd.compression.level", default = 7)
}
