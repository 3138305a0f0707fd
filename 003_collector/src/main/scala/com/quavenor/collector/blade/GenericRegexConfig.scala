/*
 * Supplies a regex configuration whose only mapping turns an asterisk into ".*".
 */
package com.quavenor.collector.blade

import scala.collection.immutable.HashMap

case class GenericRegexConfig() extends RegexConfig {
  override def regexMappings = HashMap("*" -> ".*")
}
