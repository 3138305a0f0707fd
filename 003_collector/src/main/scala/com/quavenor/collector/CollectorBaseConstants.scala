/*
 * Holds a fixed control-message id and two boolean settings that can be changed at runtime through
 * dynamic properties.
 */
package com.quavenor.collector

import com.netflix.config.scala.DynamicProperties

object CollectorBaseConstants {
  val ControlMessageId = -300l
}

object CollectorBaseProperties extends DynamicProperties {
  /**
   * Defaults to false, so the debug message conversion stays off unless this key is set to true.
   */
  val useDebugLogMessageConverter = dynamicBooleanProperty(
    "enable.debug.logs.message.convert", default = false)
  val useLocalSourceCategory = dynamicBooleanProperty(
    "collector.use.local.source.category", default = true)
}
