/*
 * Holds installer file paths relative to the install directory, plus an extra configuration file
 * path.
 */
package com.quavenor.collector.installer

case class InstallerHelperConfig(
  userPropertiesFile: String = "config/user.properties",
  installerResultFile: String = "config/.installerResult",
  sumoConfFile: String = InstallerHelperConfig.sumoConfFileName,
  collectorPropertiesFile: String = "config/collector.properties"
)

object InstallerHelperConfig {

  /**
   * The conf.additional system property overrides the per-platform default path.
   */
  val sumoConfFileName: String = {
    import com.quavenor.util.collector.MediaType
    val SumoConfFile = if (MediaType.isWindows) "C:\\sumo\\sumo.conf" else "/etc/sumo.conf"
    System.getProperty("conf.additional", SumoConfFile)
  }

}
