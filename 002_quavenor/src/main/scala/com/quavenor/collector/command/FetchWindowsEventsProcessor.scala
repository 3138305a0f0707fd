/*
 * Answers a command with the names of enabled Windows event log channels, leaving out Analytic and
 * Debug ones, read through a native session. A missing session or a failed lookup yields a result
 * whose name list is null.
 */
package com.quavenor.collector.command

import com.quavenor.collector.blade.win.{ChannelType, NativeManager}
import com.quavenor.util.log.Logging

class FetchWindowsEventsProcessor extends CommandProcessor with Logging {

  override def processInternal(command: Command): Option[CommandResult] = {

    info(s"Fetching windows events for commandId=${command.id}...")

    // Only an opened session reaches the finally block, which destroys it on success and on error
    // alike; None skips both lookup and cleanup.
    NativeManager.createSession(null) match {
      case Some(sessionId) =>
        try {
          val logNames = NativeManager.getAllEventLogInfo(sessionId).filter(channelInfo =>
            channelInfo.enabled && !Seq(ChannelType.Analytic, ChannelType.Debug).contains(channelInfo.channelType)).map(_.name)
          Some(new FetchWindowsEventsResult(command.id, logNames))
        } catch {
          case ex: Exception =>
            error(ex, s"Failed to fetch windows events for commandId=${command.id}")
            Some(new FetchWindowsEventsResult(command.id, null))
        } finally {
          NativeManager.destroySession(sessionId)
        }
      case None =>
        Some(new FetchWindowsEventsResult(command.id, null))
    }
  }
}
