/*
 * Exposes a parsed commons-cli CommandLine as a read-only commons-configuration source. Each key
 * is the option's long name, or its short name when it has none. Values come from getOptionValue,
 * and writes throw.
 */
package com.quavenor.collector.configuration

import org.apache.commons.configuration.AbstractConfiguration
import org.apache.commons.cli.CommandLine
import scala.jdk.CollectionConverters._

/**
 * Basic adapter so we can treat our command line options as a configuration.
 */
class CommandLineConfiguration(cmdLine: CommandLine) extends AbstractConfiguration {
  def getKeys(): java.util.Iterator[String] =
    cmdLine.getOptions.map(o => if (o.getLongOpt != null) o.getLongOpt else o.getOpt).iterator.asJava

  def getProperty(key: String): String = cmdLine.getOptionValue(key)

  def containsKey(key: String): Boolean = cmdLine.hasOption(key)

  /**
   * Reports non-empty even when no options were parsed.
   */
  def isEmpty(): Boolean = false

  def addPropertyDirect(key: String, value: AnyRef) {
    throw new UnsupportedOperationException("addPropertyDirect not supported use the cli parser instead")
  }
}
