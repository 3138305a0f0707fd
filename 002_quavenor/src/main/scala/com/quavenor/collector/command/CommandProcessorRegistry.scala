/*
 * Looks up command processors by exact runtime Class, so a subclass of a registered command finds
 * nothing unless it is registered itself.
 */
package com.quavenor.collector.command

trait CommandProcessorRegistry {
  def processor(clazz: Class[_ <: Command]): Option[CommandProcessor]
}

class CommandProcessorRegistryImpl extends CommandProcessorRegistry {
  private var registry: Map[Class[_ <: Command], CommandProcessor] = Map(
    classOf[UnsupportedCommand] -> new UnsupportedCommandProcessor,
    classOf[FileMatchingCommand] -> new FileMatchingProcessor,
    classOf[FetchWindowsEventsCommand] -> new FetchWindowsEventsProcessor,
    classOf[RestartCollectorCommand] -> new RestartCollectorProcessor
  )

  def processor(clazz: Class[_ <: Command]): Option[CommandProcessor] = {
    // Returns None for any class that has no registered processor.
    registry.get(clazz)
  }

  def registerProcessor(clazz: Class[_ <: Command], processor: CommandProcessor) {
    // Registering a class that is already present replaces its earlier processor.
    registry += clazz -> processor
  }
}
