package com.quavenor.collector.installer

import scala.beans.BeanProperty

class ProxySettings(@BeanProperty var proxyHost: String = null,
                    @BeanProperty var proxyPort: String = null,
                    @BeanProperty var proxyUser: String = null,
                    @BeanProperty var proxyPassword: String = null,
                    @BeanProperty var proxyNtlmDomain: String = null) {

  /**
   * Takes the proxy settings and stuffs them into the system properties. Note, does not do any validation
   * of the combinations, so if the host or port are null, those system properties are cleared.
   *
   * @return the previous value of the http.proxyNtlmDomain system property
   */
  def setup(): String = {
    // Returns the previous http.* value. The previous https.* value is discarded.
    def safeSet(name: String, value: String): String = {
      // A null value clears both prefixes, since System.setProperty rejects null values.
      if (value != null) {
        System.setProperty("https." + name, value)
        System.setProperty("http." + name, value)
      } else {
        System.clearProperty("https." + name)
        System.clearProperty("http." + name)
      }
    }

    safeSet("proxyHost", proxyHost)
    safeSet("proxyPort", proxyPort)
    safeSet("proxyUser", proxyUser)
    safeSet("proxyPassword", proxyPassword)
    // Must stay last, because its result becomes the return value of setup.
    safeSet("proxyNtlmDomain", proxyNtlmDomain)
  }

  override def toString(): String = {
    "Host: " + proxyHost + ", Port: " + proxyPort + ", User: " + proxyUser
  }
}
