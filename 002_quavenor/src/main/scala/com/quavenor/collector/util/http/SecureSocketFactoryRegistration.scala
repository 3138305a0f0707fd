/*
 * Registers an HTTPS socket factory on an Apache HttpClient registry builder, using a context from
 * SecureSSLContextFactory unless the caller passes one. Its hostname verifier cuts the host at the
 * first "/" and then delegates to HttpClient's default verifier.
 */
package com.quavenor.collector.util.http

import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.socket.ConnectionSocketFactory
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import javax.net.ssl.{HostnameVerifier, SSLContext, SSLSession}
import org.apache.http.conn.ssl.DefaultHostnameVerifier

object SecureSocketFactoryRegistration {
  def apply(registryBuilder: RegistryBuilder[ConnectionSocketFactory],
    sslContext: SSLContext = SecureSSLContextFactory.createContext()) {
      val socketFactory = new SSLConnectionSocketFactory(sslContext, new FixedHostNameVerifier)
      registryBuilder.register("https", socketFactory)
  }
}

/**
 * Trims everything from the first "/" of the host name, so that the default
 * verifier only sees the plain host.
 */
class HostNameFixer {
  /**
   * For example, "collector.local/path" becomes "collector.local", and a host starting with "/"
   * becomes empty.
   */
  def fix(host: String): String = {
    if (host.contains("/")) {
      host.substring(0, host.indexOf("/"))
    } else {
      host
    }
  }
}

class FixedHostNameVerifier extends HostnameVerifier {
  private val fixer = new HostNameFixer
  private val defaultVerifier = new DefaultHostnameVerifier()

  override def verify(host: String, session: SSLSession): Boolean = {
    defaultVerifier.verify(fixer.fix(host), session)
  }

  override def toString = "BROWSER_COMPATIBLE"
}
