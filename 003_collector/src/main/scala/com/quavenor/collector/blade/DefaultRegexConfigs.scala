/*
 * Shared singleton regex configs; the wildcard one uses the platform's file separator.
 */
package com.quavenor.collector.blade

import java.io.File

object DefaultRegexConfigs {
  val genericRegexConfig = new GenericRegexConfig
  val wildCardRegexConfig = new WildcardRegexConfig(File.separator)
}
