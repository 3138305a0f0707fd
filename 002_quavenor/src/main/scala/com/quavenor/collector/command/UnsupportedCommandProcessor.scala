/*
 * Answers any command with an unsupported result carrying only its id.
 */
package com.quavenor.collector.command

class UnsupportedCommandProcessor extends CommandProcessor {
  def processInternal(cmd: Command): Option[CommandResult] = {
    Some(UnsupportedResult(cmd.id))
  }
}
