/*
 * Handles a fetch-config command by asking the outbound protocol for the config inline; it returns
 * no command result.
 */
package com.quavenor.collector.command

import com.quavenor.interchange.collector.v1.OutboundCollectorProtocol
import com.quavenor.util.log.Logging

class FetchConfigProcessor(outboundProtocol: OutboundCollectorProtocol) extends CommandProcessor with Logging {

  def processInternal(cmd: Command): Option[CommandResult] = {
    // The cast throws ClassCastException for any other command type.
    val command = cmd.asInstanceOf[FetchConfigCommand]
    info("Fetch config inline...")
    outboundProtocol.getConfigInline
    None
  }
}
