/*
 * Builds the forwarding pipeline for a sink by matching its concrete type, giving each pipeline
 * the sink's cache directory plus the shared services it needs. Archive pipelines get the
 * credentials lookup, blade manager and outbound protocol, and REST pipelines get the metadata
 * setting. If construction throws, the error is logged and then either rethrown or, when the
 * dev-null property is on, replaced by a dev-null pipeline. The nested debug pipeline only logs
 * each message.
 */
package com.quavenor.collector.blade

import java.io.File

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.CollectorProperties
import com.quavenor.collector.blade.forwarding._
import com.quavenor.collector.blade.forwarding.archive.{ArchiveForwardingPipeline, InMemoryCredentialsLookup}
import com.quavenor.collector.blade.forwarding.rest.hcp.RestSinkForwardingPipeline
import com.quavenor.collector.blade.forwarding.syslog.SyslogForwardingPipeline
import com.quavenor.collector.input.MessageForForwarderWithPosition
import com.quavenor.interchange.collector.v1.OutboundCollectorProtocol
import com.quavenor.util.log.Logging

class LocalSinkPipelineDirectory(inMemoryCredentialsLookup: InMemoryCredentialsLookup,
                                 bladeManager: BladeManager,
                                 outboundCollectorProtocol: OutboundCollectorProtocol,
                                 attachMetadataWithForwardingLogs: Int = 0)
  extends Logging with DynamicProperties {

  /**
   * A sink of a type that no case matches raises a MatchError, which is an Exception, so it takes
   * the same log-and-fallback path as a failing constructor.
   */
  def createPipeline(sink: Sink, sinkCacheDir: File): SinkPipeline[MessageForForwarderWithPosition, _ <: Sink] =
    try {
      sink match {
        case sinkInstance: DebugSink =>
          new DebugPipeline(sinkInstance)
        case sinkInstance: RestSink =>
          new RestSinkForwardingPipeline(sinkInstance, sinkCacheDir, attachMetadataWithForwardingLogs)
        case sinkInstance: SyslogSink =>
          new SyslogForwardingPipeline(sinkInstance, sinkCacheDir)
        case sinkInstance: GenericArchiveSink =>
          new ArchiveForwardingPipeline(
            sinkInstance, sinkCacheDir, inMemoryCredentialsLookup, bladeManager, outboundCollectorProtocol)
      }
    } catch {
      case e: Exception =>
        error(e, s"Unable to create ${sink} pipeline, so creating DevNullSinkPipeline.")
        if (!CollectorProperties.DevNullPipelineEnabled.get) throw e
        // The replacement always wraps a fresh DevNullSink rather than the failed sink, and it
        // sets shouldOnlyForwardToSink only when the failed sink was an archive sink.
        new DevNullSinkPipeline(DevNullSink(), sinkCacheDir, shouldOnlyForwardToSink = sink.isInstanceOf[GenericArchiveSink])
    }

  class DebugPipeline(sink: DebugSink)
    extends SinkPipeline[MessageForForwarderWithPosition, Sink](sink, null, null) {

    override protected def process(message: MessageForForwarderWithPosition) {
      info(s"Forwarding messages ${message.message} and ${message.metadata} to $sink")
    }

    /**
     * Reconfiguring only swaps the sink reference, since logging is all that depends on the sink
     * here.
     */
    override def reconfigure(s: Sink) { sinkRef.set(s) }

    override def stop() {}
  }
}
