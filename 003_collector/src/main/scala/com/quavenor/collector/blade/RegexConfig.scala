/*
 * Maps expression tokens to the regex fragments that replace them.
 */
package com.quavenor.collector.blade

import scala.collection.immutable.HashMap

trait RegexConfig {
  def regexMappings: HashMap[String, String]
}
