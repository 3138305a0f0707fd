/*
 * Factory traits that build the collector's three protocol-facing objects (the outbound protocol
 * client, the registration manager and the inbound protocol handler), each paired with an
 * Installed implementation that simply constructs the real object. Callers that depend on the
 * traits can be given other builders, so that collaborators can be swapped without touching the
 * construction code.
 */
package com.quavenor.collector

import com.quavenor.collector.auth.{CollectorRegistrationManager, PropertiesCollectorCredentialStore}
import com.quavenor.collector.blade.forwarding.SinkPipelineDirectory
import com.quavenor.collector.blade.forwarding.archive.InMemoryCredentialsLookup
import com.quavenor.collector.blade.LocalBladeManager
import com.quavenor.collector.command.CommandChannelManager
import com.quavenor.collector.input.MessageForForwarderWithPosition
import com.quavenor.collector.monitoring.ThreadDumpingMonitor
import com.quavenor.collector.state.CollectorControl
import com.quavenor.collector.upgrade.UpgradeManager
import com.quavenor.interchange.collector.v1.OutboundCollectorProtocol
import org.digitalresearch.avrox.messaging.{ProtocolRegistry, SpecificProducer, Transmitter}

/**
 * Turns a protocol registry and a transmitter into a client for the outbound collector protocol.
 */
trait OutboundProtocolBuilder {
  def build(protocolRegistry: ProtocolRegistry, transmitter: Transmitter): OutboundCollectorProtocol
}

/**
 * Builds the manager that handles registration against the receiver URLs, using the given
 * credential store and local state.
 */
trait RegistrationManagerBuilder {
  def build(receiverUrls: ReceiverUrls, store: PropertiesCollectorCredentialStore, stateManager: LocalStateManager): CollectorRegistrationManager
}

/**
 * The handler's optional features default to off, and its optional collaborators default to None,
 * so callers supply only the dependencies they need.
 */
trait InboundProtocolBuilder {
  def build(bladeManager: LocalBladeManager,
            sinkPipelineDirectory: SinkPipelineDirectory[MessageForForwarderWithPosition],
            collectorConfiguration: RemoteConfiguration,
            collectorControl: CollectorControl,
            upgradeManager: UpgradeManager,
            outboundCollectorProtocol: OutboundCollectorProtocol,
            localStateManager: LocalStateManager,
            enableScriptSource: Boolean = false,
            enableActionSource: Boolean = false,
            disableAutoUpgrade: Boolean = false,
            threadDumpingMonitor: Option[ThreadDumpingMonitor] = None,
            commandChannelManager: Option[CommandChannelManager] = None,
            metricsHttpSender: Option[CommonsHTTPSender] = None,
            inMemoryCredentialsLookup: Option[InMemoryCredentialsLookup] = None): InboundCollectorProtocolHandler
}

/**
 * Production builder that delegates client creation to the messaging library.
 */
class InstalledOutboundProtocolBuilder extends OutboundProtocolBuilder {
  override def build(protocolRegistry: ProtocolRegistry, transmitter: Transmitter): OutboundCollectorProtocol =
    // Asks the library for an OutboundCollectorProtocol implementation bound to this registry and
    // transmitter.
    SpecificProducer.getClient(classOf[OutboundCollectorProtocol], protocolRegistry, transmitter)
}

class InstalledRegistrationManagerBuilder extends RegistrationManagerBuilder {
  /**
   * Builds a new manager on each call, so separate calls share no manager state.
   */
  override def build(receiverUrls: ReceiverUrls, store: PropertiesCollectorCredentialStore, stateManager: LocalStateManager) = new CollectorRegistrationManager(receiverUrls, store, stateManager)
}

/**
 * These defaults repeat the trait's, so calls through either type get the same values for omitted
 * arguments.
 */
class InstalledInboundProtocolBuilder extends InboundProtocolBuilder {
  override def build(bladeManager: LocalBladeManager,
                     sinkPipelineDirectory: SinkPipelineDirectory[MessageForForwarderWithPosition],
                     collectorConfiguration: RemoteConfiguration,
                     collectorControl: CollectorControl,
                     upgradeManager: UpgradeManager,
                     outboundCollectorProtocol: OutboundCollectorProtocol,
                     localStateManager: LocalStateManager,
                     enableScriptSource: Boolean = false,
                     enableActionSource: Boolean = false,
                     disableAutoUpgrade: Boolean = false,
                     threadDumpingMonitor: Option[ThreadDumpingMonitor] = None,
                     commandChannelManager: Option[CommandChannelManager] = None,
                     metricsHttpSender: Option[CommonsHTTPSender] = None,
                     inMemoryCredentialsLookup: Option[InMemoryCredentialsLookup] = None) =
    // Arguments go to the constructor by position, so any change to the parameter order here must
    // match the constructor's order.
    new InboundCollectorProtocolHandler(bladeManager, sinkPipelineDirectory, collectorConfiguration, collectorControl, upgradeManager,
      outboundCollectorProtocol, localStateManager, enableScriptSource, enableActionSource, disableAutoUpgrade, threadDumpingMonitor,
      commandChannelManager, metricsHttpSender, inMemoryCredentialsLookup)
}
