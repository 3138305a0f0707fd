/*
 * Receives inbound protocol messages and applies them to the collector: blade and sink
 * configuration, collector settings, upgrades, alert search results, quota replies, command
 * channel control and credentials. Most handlers pass their work to the shared
 * ProtocolMessageExecutors pool, so the caller returns at once and a thrown exception is logged
 * there instead of reaching the caller. ack, deactivate and the command channel methods run on the
 * caller's thread. Collector settings are split between callbacks registered with subscribe in the
 * constructor body and RemoteConfiguration.parse. Upgrade failures become status codes that are
 * reported with retries, and the JVM is restarted if a general failure cannot be reported.
 */
package com.quavenor.collector

import java.io.File
import java.util

import com.fasterxml.jackson.databind.ObjectMapper
import com.quavenor.collector.blade.LocalBladeManager
import com.quavenor.collector.blade.forwarding.SinkPipelineDirectory
import com.quavenor.collector.blade.forwarding.archive.{ArchiveProperties, InMemoryCredentialsLookup}
import com.quavenor.collector.blade.script.AlertBlade
import com.quavenor.collector.canonical.avro.{BladeConfigurationConverter, SinkConfigurationConverter}
import com.quavenor.collector.command.CommandChannelManager
import com.quavenor.collector.input.MessageForForwarderWithPosition
import com.quavenor.collector.monitoring.ThreadDumpingMonitor
import com.quavenor.collector.quota.{QuotaEventsListenerManagement, QuotaUsageAck, QuotaUsageError}
import com.quavenor.collector.state.CollectorControl
import com.quavenor.collector.upgrade.{UpgradeManager, UpgradedAlreadyException, UpgradingCurrentlyException}
import com.quavenor.collector.util.JsonHelper
import com.quavenor.scala.collector.Collector
import com.quavenor.util.collector.LoggerSet
import com.quavenor.util.log.Logging
import com.quavenor.interchange.collector.SourceType
import com.quavenor.interchange.collector.quota.{QuotaErrorType, ResourceType}
import com.quavenor.interchange.collector.v1.InboundCollectorProtocol
import com.quavenor.interchange.collector.v1.OutboundCollectorProtocol
import com.quavenor.interchange.collector.v1.SearchResult
import com.quavenor.interchange.collector.v1._
import com.quavenor.util.retry.Retry
import com.quavenor.util.time.TimeSource
import com.quavenor.util.version.ModuleVersion
import org.tanukisoftware.wrapper.WrapperManager

import scala.jdk.CollectionConverters._
import scala.collection.mutable
import scala.util.Try

class InboundCollectorProtocolHandler(
  bladeManager: LocalBladeManager,
  sinkPipelineDirectory: SinkPipelineDirectory[MessageForForwarderWithPosition],
  collectorConfiguration: RemoteConfiguration,
  collectorControl: CollectorControl,
  upgradeManager: UpgradeManager,
  outboundCollectorProtocol: OutboundCollectorProtocol,
  localStateManager: LocalStateManager,
  enableScriptSource: Boolean = false,
  enableActionSource: Boolean = false,
  disableUpgrade: Boolean = false,
  threadDumpingMonitor: Option[ThreadDumpingMonitor] = None,
  commandChannelManager: Option[CommandChannelManager] = None,
  var metricsSender: Option[CommonsHTTPSender] = None,
  inMemoryCredentialsLookup: Option[InMemoryCredentialsLookup] = None
) extends InboundCollectorProtocol with QuotaEventsListenerManagement with ConfigListenerManagement
  with Logging with TimeSource
{
  /**
   * Converts the list, drops the source types that are disabled, configures the blade manager and
   * then persists locally, so the persisted set is the filtered one.
   */
  def configureBlades(configuration: util.List[BladeConfiguration]) {
    commonExecutors.execMessageHandler {
      val bladeIdsAndNames = configuration.asScala.map(c => (c.getBladeId, c.getBladeName))
      debug(s"Collector gets configuration message from receiver. The blade ids and names are: " +
        s"$bladeIdsAndNames.")

      // A var because each disabled source type reassigns it with a filtered copy.
      var blades = BladeConfigurationConverter.toBladeConfigurations(configuration)

      // For example, five blades with two of script type and enableScriptSource false leave three,
      // and "filter out 2 script sources" is logged.
      if (!enableScriptSource) {
        val oldSize = blades.size
        blades = blades.filter(_.bladeType != SourceType.Script.id)
        if (blades.size != oldSize) {
          info(s"filter out ${oldSize - blades.size} script sources")
        }
      }

      if (!enableActionSource) {
        val oldSize = blades.size
        // Action sources are the blades whose type is SourceType.Alert.
        blades = blades.filter(_.bladeType != SourceType.Alert.id)
        if (blades.size != oldSize) {
          info(s"filter out ${oldSize - blades.size} action sources")
        }
      }

      bladeManager.configure(blades)
      bladeManager.localPersist()
    }
  }

  def configureSinks(configuration: util.List[DataForwardSinkConfiguration]) {
    commonExecutors.execMessageHandler {
      val sinkIdsAndNames = configuration.asScala.map(c => (c.getSinkId, c.getSinkName))
      debug(s"Collector gets sink message from receiver. The sink ids and names are: " +
        s"$sinkIdsAndNames.")

      val sinks = SinkConfigurationConverter.toCollectorSinks(configuration)

      sinkPipelineDirectory.configure(sinks)
    }
  }

  def configureCollector(configuration: CollectorConfiguration) {
    commonExecutors.execMessageHandler {
      val conf = mutable.Map[String, String]()

      configuration.getConfiguration.asScala.foreach { pair =>
        val key = pair.getKey.toString
        try {
          // Keys with registered callbacks go only to those callbacks and never reach parse. If
          // a pair throws, it is logged and skipped, and the remaining pairs are still processed.
          if (actionsFor(key).nonEmpty) {
            actionsFor(key) foreach { callback => callback(pair.getValue.toString) }
          } else {
            conf(key) = pair.getValue.toString
          }
        } catch {
          case e: Exception =>
            error(e, s"failed to apply configuration value for key $key")
        }
      }

      // Only keys without a registered callback reach parse.
      collectorConfiguration.parse(conf.toMap)
      // Signalled even when some pairs failed and were skipped.
      collectorControl.configured
    }
  }

  def ack(motd: CharSequence) {
    debug(s"Got ack with message: \'$motd\'")
  }

  /**
   * Runs on the caller's thread; with goaway true the process exits with status 1 and nothing
   * after that call runs.
   */
  def deactivate(goaway: Boolean) {
    if (goaway) {
      info("Collector/customer deleted, quitting...")
      System.exit(1)
    } else {
      info("Go to deactivated mode...")
      collectorControl.deactivate
    }
  }

  def upgrade(releaseMetaPath: CharSequence) {
    commonExecutors.execMessageHandler {
      val metaPath = releaseMetaPath.toString
      info(s"Going to upgrade to: $metaPath")
      try {
        // This exception lands in the generic Exception case, so it is reported as UpgradeFailure.
        if (disableUpgrade) throw new IllegalStateException("This collector is configured as 'disableUpgrade=true', reject this upgrade request.")
        upgradeManager.upgradeCollector(metaPath)
      } catch {
        // The specific cases must come before Exception; otherwise every failure would be reported
        // as UpgradeFailure.
        case e: UpgradingCurrentlyException => reportUpgradeFailure(e, UpgradeInProgress)
        case e: UpgradedAlreadyException => reportUpgradeFailure(e, UpgradedAlready)
        case e: Exception => reportUpgradeFailure(e, UpgradeFailure)
      }
    }
  }

  /**
   * The result is written as a JSON file under alertsDir before the blade is looked up, so the
   * file is kept even when the blade is missing or is not an AlertBlade. Any failure while writing
   * or running the script is logged and not rethrown.
   */
  def alertSearchResult(searchResult: SearchResult) {
    commonExecutors.execMessageHandler {
      info(s"Got alert search result with ${searchResult.getMessages.size} search result ${searchResult.getQueryResults.size} query result")
      if (enableActionSource) {
        val data = AlertSearchResults.toMap(searchResult)
        val resultFile = new File(localStateManager.alertsDir, AlertSearchResults.createFileName(searchResult))

        try {
          val mapper = new ObjectMapper
          mapper.writeValue(resultFile, JsonHelper.toJsonObject(data))
          info(s"Search result saved at ${resultFile.getCanonicalPath}")

          // Some(AlertBlade) runs its script on the saved file; any other Some only logs an error;
          // None logs a warning.
          bladeManager.getBlade(searchResult.getBladeId) match {
            case Some(alertBlade: AlertBlade) =>
              alertBlade.runScript(resultFile)
            case Some(_) =>
              // %016X prints the blade id as 16 uppercase hex digits, zero-padded.
              error("Blade %016X is not an AlertBlade.".format(searchResult.getBladeId))
            case _ =>
              warn("There is no blade %016X".format(searchResult.getBladeId))
          }
        } catch {
          case e: Exception =>
            error(e, "failed to save search results under alerts directory")
        }
      } else {
        warn(s"This collector is configured to disable Script Action, reject this search result.")
      }
    }
  }

  def ackQuotaUsage(rid: Long, resourceType: Int, timeUntilNextRequest: Long) {
    commonExecutors.execMessageHandler {
      info(s"Request $rid acknowledged for resource type $resourceType." +
        s"No requests allowed in $timeUntilNextRequest ms")

      // The throw happens inside the pool, where execMessageHandler logs it; no quota event fires
      // for a wait of, say, -5 ms.
      if (timeUntilNextRequest < 0) {
        throw new IllegalArgumentException("Attempt to establish a negative wait time")
      }

      fireQuotaEvent(QuotaUsageAck(rid, ResourceType(resourceType), timeUntilNextRequest))
    }
  }

  def quotaUsageError(rid: Long, resourceType: Int, errorType: Int) {
    commonExecutors.execMessageHandler {
      // The raw ints are turned into ResourceType and QuotaErrorType before the event is fired.
      fireQuotaErrorEvent(QuotaUsageError(rid, ResourceType(resourceType), QuotaErrorType(errorType)))
    }
  }

  /**
   * Does nothing when no CommandChannelManager was supplied.
   */
  def startCommandChannel(timeout: Long) {
    info(s"received instruction to start command channel")
    commandChannelManager.foreach(_.start(timeout))
  }

  def stopCommandChannel() {
    info(s"received instruction to stop command channel")
    commandChannelManager.foreach(_.stop())
  }

  /**
   * Same guard and exception mapping as upgrade, but it hands over the whole instruction object.
   */
  override def upgradeCollectorAndJRE(upgradeInstruction: UpgradeInstructionAvro) {
    commonExecutors.execMessageHandler {
      try {
        if (disableUpgrade) {
          throw new IllegalStateException("This collector is configured as 'disableUpgrade=true', reject this upgrade request.")
        }
        upgradeManager.upgradeForCollectorAndJRE(upgradeInstruction)
      } catch {
        case e: UpgradingCurrentlyException => reportUpgradeFailure(e, UpgradeInProgress)
        case e: UpgradedAlreadyException => reportUpgradeFailure(e, UpgradedAlready)
        case e: Exception => reportUpgradeFailure(e, UpgradeFailure)
      }
    }
  }

  /**
   * Without an InMemoryCredentialsLookup the values are dropped.
   */
  override def configureCredentials(roleArn: CharSequence, accessKeyId: CharSequence, accessSecretKey: CharSequence, sessionToken: CharSequence): Unit = {
    commonExecutors.execMessageHandler {
      inMemoryCredentialsLookup.foreach(_.setAwsCredentials(roleArn.toString, accessKeyId.toString, accessSecretKey.toString, sessionToken.toString))
    }
  }

  // Shared executor for all inbound protocol messages.
  var commonExecutors = new ProtocolMessageExecutors("InboundCollectorProtocolMessagesExecutors")

  /**
   * Uppercase names make the cases in reportUpgradeFailure compare against these values; with
   * lowercase names those cases would bind any value and always match.
   */
  val UpgradeInProgress = 1
  val UpgradedAlready = 2
  val UpgradeFailure = 3

  /**
   * Statuses 1 and 2 only log when reporting fails. Any other status logs a warning, and a restart
   * is attempted only if reporting to the server fails as well; a restart failure is logged too.
   */
  private def reportUpgradeFailure(e: Exception, upgradeFailure: Int) {
    upgradeFailure match {
      case UpgradeInProgress =>
        Try(sendUpgradeStatus(e, upgradeFailure)).failed.foreach(
          error(_, "Send upgrade status 1 to server failed. Collector is being upgraded.")
        )
      case UpgradedAlready =>
        Try(sendUpgradeStatus(e, upgradeFailure)).failed.foreach(
          error(_, "Send upgrade status 2 to server failed. Collector on desired version.")
        )
      case _ =>
        warn(e, "Upgrade failed! Report to server...")
        Try(sendUpgradeStatus(e, upgradeFailure)).failed.foreach { ex =>
          error(ex, "Send upgrade failure to server failed.")
          info("Restart JVM after upgrade failed.")
          Try(WrapperManager.restart()).failed.foreach(
            warn(_, "Restart JVM failed. Manual restart required."))
        }
    }
  }

  /**
   * Retries the outbound call with waits that double each time, starting at 1000 ms. A null
   * message falls back to the simple class name, so an exception with no message sends, for
   * example, "NullPointerException".
   */
  def sendUpgradeStatus(e: Exception, upgradeStatus: Int) {
    Retry.ifExceptionThrown(3, 1000, backoffStrategy = {
      waitTime => waitTime * 2
    }, printException = true) { _ =>
      outboundCollectorProtocol.upgradeStatus(
        upgradeStatus,
        ModuleVersion.getModuleVersion(classOf[Collector], "collector"),
        Option(e.getMessage).getOrElse(e.getClass.getSimpleName))
    }
  }

  // This sets up the monitoring callbacks, to enable cloud log collection, etc.
  subscribe("collector.log.collection.endpoint")(HttpsLogger.setUrl)
  // The value must parse as a Long, or toLong throws NumberFormatException; it is passed on only
  // when a ThreadDumpingMonitor is present.
  subscribe("collector.log.collection.debug.threaddump")(
      value => {
        val enabledUntil = value.toLong
        threadDumpingMonitor.foreach(_.enableUntil(enabledUntil))
      }
  )

  // This handles force restart only.
  Option(collectorConfiguration).foreach(config => {
    // Restarts whenever the property is reread as anything other than "-1", for example "0" or
    // "1".
    config.listen("collector.debug.forceRestart", () => {
      val currentValue = collectorConfiguration.getProperty("collector.debug.forceRestart")
      if(currentValue != "-1") {
        WrapperManager.restart()
      }
    }, executeOnContext = false)
  })

  subscribe("collector.log.collection.debug.loggers")(
    value => {
      HttpsLogger.setDebugLevel(LoggerSet(value))
    }
  )

  // Scala's toBoolean accepts "true" or "false" in any case and throws IllegalArgumentException
  // for anything else.
  subscribe("collector.log.collection.enabled")(
    value => {
      val enabled = value.toBoolean
      if (enabled) {
        HttpsLogger.enable()
      } else {
        HttpsLogger.disable()
      }
    }
  )

  // metricsSender is a var, so the callback uses whatever sender is set when the value arrives;
  // with None the value is ignored.
  subscribe("collector.collection.pause.metrics.sender")(
    value => {
      val paused = value.toBoolean
      if(paused){
        metricsSender.foreach(_.pause())
      } else {
        metricsSender.foreach(_.unpause())
      }
    }
  )

  subscribe("collector.collection.pause")(
    value => {
      // false returns the collector to online, not to whatever state it had before the pause.
      if(value.toBoolean) {
        collectorControl.pause
      } else {
        collectorControl.online
      }
    }
  )

  subscribe("collection.deployment.name")(
    value => {
      // Sets a field on the Collector object, so the name is shared by everything that reads it.
      Collector.deploymentName = Some(value)
  })

  // These three settings write shared fields on ArchiveProperties, and a non-numeric value makes
  // toLong throw.
  subscribe("collector.archive.cloud.flush.time.ms")(
      value => ArchiveProperties.TimeToFlushToCloudOld = value.toLong
  )

  subscribe("collector.archive.disk.flush.time.ms")(
      value => ArchiveProperties.TimeToFlushToDisk = value.toLong
  )

  subscribe("collector.max.archive.file.length.in.bytes")(
      value => ArchiveProperties.MaxFileLengthInBytes = value.toLong
  )
}
