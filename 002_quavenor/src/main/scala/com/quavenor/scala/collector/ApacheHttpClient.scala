/*
 * Builds Apache HttpClient instances and names the header strings and values used with them.
 * createHttpClient sets up a socket factory registry, a small pooled connection manager, socket
 * and request settings, and an optional HTTPS proxy with credentials read from JVM system
 * properties at call time. The proxy branch also changes the JVM-wide default Authenticator, so
 * its effect reaches beyond the returned client. createClientContext makes a fresh
 * HttpClientContext on every call.
 */
package com.quavenor.scala.collector

import java.net.{Authenticator, InetAddress, PasswordAuthentication, URL}

import com.quavenor.collector.PlainConnectionSocketFactoryWithTimeout
import com.quavenor.util.log.Logging
import com.quavenor.collector.util.http.SecureSocketFactoryRegistration
import org.apache.http.HttpHost
import org.apache.http.auth.{AuthScope, NTCredentials, UsernamePasswordCredentials}
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.protocol.HttpClientContext
import org.apache.http.config.{RegistryBuilder, SocketConfig}
import org.apache.http.impl.auth.BasicScheme
import org.apache.http.impl.client.{BasicAuthCache, BasicCookieStore, BasicCredentialsProvider, CloseableHttpClient, HttpClientBuilder}
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager

import scala.jdk.CollectionConverters._

object ApacheHttpClient extends Logging {

  val collectorIdHeader           = "Collector-Id"
  val collectorPrivateKeyHeader   = "Collector-Key"
  val collectorJvmId              = "Collector-JvmId"

  val acceptEncodingHeader        = "Accept-Encoding"
  val contentEncodingHeader       = "Content-Encoding"
  val preEncodingContentLengthHeader = "Sumo-CLPE"

  val contentTypeHeader           = "Content-Type"
  val acceptHeader                = "Accept"

  val deflate                     = "deflate"
  val zstd                        = "zstd"
  val textPlain                   = "text/plain"
  val applicationJson             = "application/json"

  /**
   * Each call builds its own pool, capped at four connections in total and four per route, so one
   * client runs at most four requests at once. socketTimeoutMillis sets both the pool's default
   * SO_TIMEOUT and the request socket timeout. connectionTimeoutMillis covers both connecting and
   * waiting for a pooled connection.
   */
  def createHttpClient(socketTimeoutMillis: Int, connectionTimeoutMillis: Int, userAgentStringOpt: Option[String] = None): CloseableHttpClient = {
    // SecureSocketFactoryRegistration receives this builder before build() is called, so whatever
    // it registers must be added at this point or the pool will not see it.
    val registryBuilder = RegistryBuilder.create[org.apache.http.conn.socket.ConnectionSocketFactory]().register("http", PlainConnectionSocketFactoryWithTimeout)
    SecureSocketFactoryRegistration(registryBuilder)
    val conMan = new PoolingHttpClientConnectionManager(registryBuilder.build())
    conMan.setMaxTotal(4)
    conMan.setDefaultMaxPerRoute(4)
    conMan.setValidateAfterInactivity(1) // "[A] value of 1 means connections will be validated exactly once before each use"
    // With redirects off, 3xx responses come back to the caller as they are instead of being
    // followed.
    val requestConfigBuilder = RequestConfig.custom.setCookieSpec("standard")
      .setAuthenticationEnabled(true)
      .setRedirectsEnabled(false)
      .setRelativeRedirectsAllowed(false)

    val socketConfig = SocketConfig.custom().setTcpNoDelay(true).setSoTimeout(socketTimeoutMillis).build()
    conMan.setDefaultSocketConfig(socketConfig)

    val clientBuilder = HttpClientBuilder.create()
    // The proxy is used only when both host and port are set. A port that is not a number makes
    // Integer.parseInt throw out of createHttpClient.
    val proxyHost = System.getProperty("https.proxyHost")
    val proxyPort = System.getProperty("https.proxyPort")
    if (proxyHost != null && proxyPort != null) {
      info("Http proxy set to " + proxyHost + ":" + proxyPort)
      val proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort))
      clientBuilder.setProxy(proxy)

      // proxy auth
      val proxyUser = System.getProperty("https.proxyUser")
      // A missing user and an empty user both skip proxy authentication. A missing password
      // becomes an empty string.
      if (proxyUser != null) {
        if (proxyUser.nonEmpty) {
          val proxyPassword = System.getProperty("https.proxyPassword", "")
          // This replaces the process-wide default Authenticator, so plain java.net connections
          // also get these credentials whenever they ask for any.
          Authenticator.setDefault(new Authenticator() {
            override def getPasswordAuthentication =  new PasswordAuthentication(proxyUser, proxyPassword.toCharArray)
          })

          val ntlmDomain = System.getProperty("https.proxyNtlmDomain")
          // With no NTLM domain property set, the username and password pair is offered for every
          // auth scope.
          if (ntlmDomain == null) {
            // The default proxy auth handling of the Client works for BasicAuth scheme
            val credsProvider = new BasicCredentialsProvider()
            credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUser, proxyPassword))
            clientBuilder.setDefaultCredentialsProvider(credsProvider)
          } else {
            // Manual proxy auth handling for (windows) NTLM auth scheme
            val thisHost = try {
              // The local host name is passed to NTCredentials as the workstation; if the lookup
              // fails, "localhost" is used.
              InetAddress.getLocalHost.getHostName
            } catch  { case _: Exception => "localhost"}

            val prefs = List("NTLM").asJava
            // When the proxy offers several schemes, NTLM is tried first.
            requestConfigBuilder.setProxyPreferredAuthSchemes(prefs)
            val credsProvider = new BasicCredentialsProvider()
            credsProvider.setCredentials(AuthScope.ANY, new NTCredentials(proxyUser, proxyPassword, thisHost, ntlmDomain))
            clientBuilder.setDefaultCredentialsProvider(credsProvider)
          }
        }
      }
    }

    requestConfigBuilder.setSocketTimeout(socketTimeoutMillis)
    requestConfigBuilder.setConnectTimeout(connectionTimeoutMillis)
    requestConfigBuilder.setConnectionRequestTimeout(connectionTimeoutMillis)
    requestConfigBuilder.setExpectContinueEnabled(false)
    // Each client gets its own empty cookie store, so cookies are never shared between clients.
    clientBuilder.setDefaultCookieStore(new BasicCookieStore())
    // With no user agent given, the library's default value is sent.
    userAgentStringOpt.foreach(clientBuilder.setUserAgent(_))

    clientBuilder.setConnectionManager(conMan)
    // The request config is built only here, so the NTLM preference and the timeouts set above are
    // part of it.
    clientBuilder.setDefaultRequestConfig(requestConfigBuilder.build).build
  }

  def createClientContext(authTarget: Option[String]): HttpClientContext = {
      val authTargetOpt: Option[String] = None
      val clientContext = HttpClientContext.create()
      authTargetOpt.foreach(target => {
          val authCache = new BasicAuthCache()
          val url       = new URL(target)
          val protocol  = url.getProtocol
          // The port comes from the protocol alone: https gives 443 and anything else gives 80.
          val port      = if ("https".equals(protocol)) 443 else 80

          // Caching a BasicScheme for the host makes the client send Basic credentials at once,
          // without waiting for a 401 challenge.
          authCache.put(new HttpHost(url.getHost, port, protocol), new BasicScheme())
          clientContext.setAttribute(HttpClientContext.AUTH_CACHE, authCache)
      })
      clientContext
  }
}
