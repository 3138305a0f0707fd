/*
 * Runs a command through processInternal and turns any thrown Exception into a logged
 * FailedExecutionResult instead of letting it propagate.
 */
package com.quavenor.collector.command

import com.quavenor.util.log.Logging

trait CommandProcessor extends Logging {
  def process(command: Command): Option[CommandResult] = {
    try {
      processInternal(command)
    } catch {
      // Throwables that are not Exceptions still propagate.
      case ex: Exception =>
        error(ex, s"Failed to process command ${command}")
        ex.printStackTrace()
        Some(FailedExecutionResult(command.id, ex.getMessage))
    }
  }

  def processInternal(command: Command): Option[CommandResult]
}
