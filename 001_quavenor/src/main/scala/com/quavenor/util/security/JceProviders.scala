package com.quavenor.util.security

import java.io.File

object JceProviders {
  /** The BCFKS trust store of the JRE the collector runs on (used when keystore.type is BCFKS). */
  val InstalledCollectorBcfkscacertsPath: String =
    new File(System.getProperty("java.home"), "lib/security/bcfkscacerts").getPath
}
