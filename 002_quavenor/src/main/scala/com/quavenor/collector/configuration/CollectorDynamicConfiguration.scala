/*
 * Finds the collector's properties file and installs the configuration built from it as the global
 * Archaius configuration. initialize gets the file from configFileForModule, which checks the user
 * configuration directory before a working-directory config folder. That directory is resolved
 * once, when the object is first used, so a bad SUMO_USER_HOME value makes object initialization
 * fail.
 */
package com.quavenor.collector.configuration

import com.netflix.config.ConfigurationManager
import com.quavenor.util.configuration.AssemblyBootstrapConfigurationFactory
import java.io.File

object CollectorDynamicConfiguration {
  def initialize() {
    val factory = new AssemblyBootstrapConfigurationFactory(configFileForModule("collector"), Some(30000L))
    ConfigurationManager.install(factory.getConfiguration())
  }

  /**
   * This is the directory where edit-on-the-fly, and custom properties files can be stored.
   *
   * It is possible to override this with the SUMO_USER_HOME environment variable.
   *
   * Otherwise, the user's home directory will be used. eg: /home/foobar/.sumo-props
   */
  private val userConfigurationDirectory: File = {
    val EnvironmentVariable = "SUMO_USER_HOME"

    // Both sources are checked even when only one is used. A value that is not a directory fails
    // require with IllegalArgumentException, and the message's .get only runs then, when the
    // option is set.
    val environmentBased = Option(System.getenv(EnvironmentVariable)).map(new File(_))
    require(environmentBased.isEmpty || environmentBased.get.isDirectory, "Could not find directory mentioned in environment " +
      s"variable $EnvironmentVariable=${environmentBased.get.getAbsolutePath}")

    val javaPropertyBased = Option(System.getProperty(EnvironmentVariable)).map(new File(_))
    require(javaPropertyBased.isEmpty || javaPropertyBased.get.isDirectory, "Could not find directory mentioned in java " +
      s"property $EnvironmentVariable=${javaPropertyBased.get.getAbsolutePath}")

    val defaultPath = new File(s"${System.getProperty("user.home")}${File.separator}.sumo-props")

    // The environment variable wins over the system property, and the default path is not checked
    // for existence.
    environmentBased.orElse(javaPropertyBased).getOrElse(defaultPath)
  }

  private def configFileForModule(module: String) = {
    val configFile =
      List(new File(userConfigurationDirectory, s"$module.properties"),
        new File(s"config/$module.properties"))

    configFile.find(_.exists()) match {
      case Some(configFile) => configFile
      case None =>
        throw new IllegalArgumentException(s"Could not find collector configuration in ${configFile.map(_.getAbsolutePath)}.")
    }
  }

}
