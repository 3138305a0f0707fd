/*
 * Handles a restart command by asking the Tanuki service wrapper to restart the process, then
 * reports success or failure as a restart result stamped with the current time.
 */
package com.quavenor.collector.command

import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeSource
import org.tanukisoftware.wrapper.WrapperManager

class RestartCollectorProcessor extends CommandProcessor with Logging with TimeSource {
  override def processInternal(command: Command): Option[CommandResult] = {
    info(s"Restart Collector with commandId=${command.id}")
    try {
      WrapperManager.restart()
      Some(RestartCommandResult(command.id, CollectorRestartStatus.Succeeded.toString, now))
    } catch {
      // Any exception becomes a Failed result rather than propagating, so the caller still
      // receives Some.
      case ex: Exception =>
        error(ex, s"Failed to restart collector for commandId=${command.id}")
        Some(RestartCommandResult(command.id, CollectorRestartStatus.Failed.toString, now))

    }
  }
}
