/*
 * Builds a REST forwarding pipeline on SinkPipeline with cache label "rest" and sets it running
 * during construction, so a new instance is already forwarding.
 */
package com.quavenor.collector.blade.forwarding.rest.hcp

import java.io.File

import com.quavenor.collector.blade.forwarding.SinkPipeline
import com.quavenor.collector.blade.forwarding.RestSink
import com.quavenor.collector.blade.forwarding.rest.RestBufferSender
import com.quavenor.collector.input.MessageForForwarderWithPosition

/**
 * For starting the pipeline for forwarding data to Rest Sinks.
 */
class RestSinkForwardingPipeline
  (initialSink: RestSink,
   sinkCacheDir: File,
   attachMetadataWithForwardingLogs: Int = 0)
  extends SinkPipeline[MessageForForwarderWithPosition, RestSink](initialSink, sinkCacheDir, "rest") {

  /**
   * A def, so each call builds a new RestBufferSender from the current sinkRef.
   */
  def sender: RestBufferSender = RestBufferSender(sinkRef, attachMetadataWithForwardingLogs)

  // Initialize first, connect the queue processor to the sender, then start.
  initialize()
  connect(queueProcessor, sender)
  start()
}
