package com.quavenor.util.configuration

import java.io.File

import com.netflix.config.{ConcurrentCompositeConfiguration, ConcurrentMapConfiguration, DynamicConfiguration, FixedDelayPollingScheduler}
import com.netflix.config.sources.URLConfigurationSource
import org.apache.commons.configuration.{AbstractConfiguration, PropertiesConfiguration, SystemConfiguration}

/**
 * Assembles the configuration to install as the dynamic one: Java system properties first (so -D settings
 * win), then the properties file, which is re-read every refreshIntervalMs when one is given.
 */
class AssemblyBootstrapConfigurationFactory(configFile: File, refreshIntervalMs: Option[Long]) {

  def getConfiguration(): AbstractConfiguration = {
    val assembled = new ConcurrentCompositeConfiguration()
    assembled.addConfiguration(new ConcurrentMapConfiguration(new SystemConfiguration()), "system")
    val fileConfiguration = refreshIntervalMs match {
      case Some(interval) =>
        new DynamicConfiguration(new URLConfigurationSource(configFile.toURI.toURL),
          new FixedDelayPollingScheduler(interval.toInt, interval.toInt, false))
      case None => new ConcurrentMapConfiguration(new PropertiesConfiguration(configFile))
    }
    assembled.addConfiguration(fileConfiguration, configFile.getName)
    assembled
  }
}
