/*
 * Builder assembles an Apache HTTP client, with an optional proxy and proxy credentials, and hands
 * it to the appender, which then owns it. append only puts formatted lines on a bounded queue. A
 * daemon sender thread, started by start(), takes them off in batches and sends each batch as one
 * POST body. The URL, source name and category are volatile fields that the setters can change
 * while the appender runs, and the sender reads them again for each batch. stop() interrupts the
 * sender and then closes the client.
 */
package com.quavenor.log4j

import java.io.Serializable
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import org.apache.http.HttpHost
import org.apache.http.auth.{AuthScope, NTCredentials, UsernamePasswordCredentials}
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.{ContentType, StringEntity}
import org.apache.http.impl.client.{BasicCredentialsProvider, CloseableHttpClient, HttpClientBuilder}
import org.apache.http.util.EntityUtils
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.apache.logging.log4j.core.{Filter, Layout, LogEvent}

/**
 * A log4j2 appender that sends the formatted log lines over HTTP: a sender thread POSTs what is
 * queued (one line each) to the URL it is given, with the source name, category and host as
 * headers. Lines are dropped when the queue is full or a POST fails.
 */
class QuaveNorAppender(name: String, filter: Filter, layout: Layout[_ <: Serializable], @volatile private var url: String,
                       @volatile private var sourceName: String, @volatile private var sourceCategory: String,
                       sourceHost: String, client: CloseableHttpClient)
  extends AbstractAppender(name, filter, layout, true, Property.EMPTY_ARRAY) {

  /**
   * offer returns false on a full queue instead of waiting, so a logging thread never blocks here.
   */
  private val queue = new LinkedBlockingQueue[String](10000)
  private val sender = new Thread(new Runnable { def run(): Unit = sendLoop() }, name + "-sender")
  sender.setDaemon(true)

  def setUrl(url: String): Unit = this.url = url
  def setSourceName(sourceName: String): Unit = this.sourceName = sourceName
  def setSourceCategory(sourceCategory: String): Unit = this.sourceCategory = sourceCategory

  // The sender's own lines (the HTTP client's) are not sent, so sending never feeds itself.
  override def append(event: LogEvent): Unit =
    if (Thread.currentThread ne sender) queue.offer(String.valueOf(toSerializable(event)))

  override def start(): Unit = {
    super.start()
    sender.start()
  }

  /**
   * The sender is interrupted before the client is closed; the base class's stop runs last.
   */
  override def stop(timeout: Long, unit: TimeUnit): Boolean = {
    sender.interrupt()
    client.close()
    super.stop(timeout, unit)
  }

  private def sendLoop(): Unit = try {
    while (!Thread.currentThread.isInterrupted) {
      val lines = new java.util.ArrayList[String]()
      // take blocks until at least one line is queued, and drainTo adds up to 999 more. One POST
      // therefore carries 1 to 1000 lines: 2500 queued lines go out as 1000, 1000 and 500.
      lines.add(queue.take())
      queue.drainTo(lines, 999)
      // With no URL set, the batch already taken is discarded without a request.
      if (url != null) try {
        val post = new HttpPost(url)
        post.setEntity(new StringEntity(String.join("", lines), ContentType.TEXT_PLAIN.withCharset("UTF-8")))
        post.addHeader("X-Source-Name", sourceName)
        post.addHeader("X-Source-Category", sourceCategory)
        if (sourceHost != null) post.addHeader("X-Source-Host", sourceHost)
        val response = client.execute(post)
        // Consuming the entity and closing the response lets the client reuse the connection.
        try EntityUtils.consume(response.getEntity) finally response.close()
      } catch {
        // Only IOException is caught: it is reported through the appender's error() and the loop
        // goes on to the next batch.
        case e: java.io.IOException => error(s"Unable to send ${lines.size} log lines to $url", e)
      }
    }
  } catch {
    // An interrupt while waiting in take ends the sender thread quietly.
    case _: InterruptedException => ()
  }
}

object QuaveNorAppender {
  def newBuilder(): Builder = new Builder

  class Builder {
    /**
     * Every field is null until set, and a null sourceHost leaves out the X-Source-Host header.
     */
    private var name, url, sourceName, sourceCategory, sourceHost: String = _
    private var proxyAuth, proxyHost, proxyUser, proxyPassword, proxyDomain: String = _
    private var proxyPort = 0
    private var layout: Layout[_ <: Serializable] = _
    private var filter: Filter = _

    def setName(v: String): Builder = { name = v; this }
    def setUrl(v: String): Builder = { url = v; this }
    def setLayout(v: Layout[_ <: Serializable]): Builder = { layout = v; this }
    def setFilter(v: Filter): Builder = { filter = v; this }
    def setSourceName(v: String): Builder = { sourceName = v; this }
    def setSourceCategory(v: String): Builder = { sourceCategory = v; this }
    def setSourceHost(v: String): Builder = { sourceHost = v; this }
    /** "basic", "ntlm" or null (no proxy authentication). */
    def setProxyAuth(v: String): Builder = { proxyAuth = v; this }
    def setProxyHost(v: String): Builder = { proxyHost = v; this }
    def setProxyPort(v: Int): Builder = { proxyPort = v; this }
    def setProxyUser(v: String): Builder = { proxyUser = v; this }
    def setProxyPassword(v: String): Builder = { proxyPassword = v; this }
    def setProxyDomain(v: String): Builder = { proxyDomain = v; this }

    def build(): QuaveNorAppender = {
      val clientBuilder = HttpClientBuilder.create().useSystemProperties()
      // Proxy settings apply only when proxyHost is set; proxyPort stays 0 if never given.
      if (proxyHost != null) {
        clientBuilder.setProxy(new HttpHost(proxyHost, proxyPort))
        // Any proxyAuth other than "basic" or "ntlm" (null included) configures the proxy without
        // credentials.
        val credentials = proxyAuth match {
          case "basic" => Some(new UsernamePasswordCredentials(proxyUser, proxyPassword))
          case "ntlm" => Some(new NTCredentials(proxyUser, proxyPassword, null, proxyDomain))
          case _ => None
        }
        credentials.foreach { c =>
          val provider = new BasicCredentialsProvider()
          // The credentials are offered only to the proxy's own host and port.
          provider.setCredentials(new AuthScope(proxyHost, proxyPort), c)
          clientBuilder.setDefaultCredentialsProvider(provider)
        }
      }
      new QuaveNorAppender(name, filter, layout, url, sourceName, sourceCategory, sourceHost, clientBuilder.build())
    }
  }
}
