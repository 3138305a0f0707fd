package com.quavenor.collector

import java.util.concurrent.atomic.AtomicReference

import com.quavenor.collector.rest.RestClientRetries
import com.quavenor.collector.state.CollectorControl
import com.quavenor.util.log.Logging
import org.apache.commons.configuration.Configuration
import java.net.URL

trait ReceiverUrls {
  /**
   * Returns receiver base URL without trailing slash.
   */
  def currentBaseUrl: String

  /**
   * Returns receiver URL to index service, i.e. the base URL followed by /receiver/v1/collector
   */
  def currentReceiverUrl: String = currentBaseUrl + "/receiver/v1/collector"

  /**
   * Revert base URLs to bootstrap values.
   */
  def revertToBootstrapUrls(): Unit

  /**
   * Change the receiver URL.
   *
   * @param receiverUrl Receiver URL.
   */
  def changeReceiverUrl(receiverUrl: String): Unit
}

object ReceiverUrlSync {
  val ReceiverUrlProperty = "receiver.url"
  val BootstrapReceiverUrlProperty = "receiver.bootstrap.url"

  val ReceiverUrlOption = "url"

  val ReceiverDefaultUrl: String = "https://collectors.quavenor.com"
}

/**
 * Synchronizes on receiver URL changes from configuration. If the new receiver URL
 * is different from current receiver URL, checks its validity.
 * Then, if the new receiver URL is valid, restarts the collector and starts sending
 * data to new location. If the new receiver URL is not valid, it reverts the
 * receiver URL configuration property back to current value.
 *
 * Initial receiver URL is taken from the configuration, else from the command line
 * option, else defaults to ReceiverDefaultUrl.
 *
 * Upon synchronization, it is checked that the new receiver URL points to a
 * Sumo Logic ReST API endpoint. The check is performed by calling
 * /rest/registry/ping and checking for "pong" response.
 *
 * @param cmdLine Command line parameters specified at collector startup.
 */
class ReceiverUrlSync(
  cmdLine: Configuration,
  configuration: RemoteConfiguration,
  collectorControl: CollectorControl,
  allowChangingUrls: Boolean
) extends ReceiverUrls with Logging {

  private val baseUrl: AtomicReference[String] = new AtomicReference[String](baseUrl(configuration.getString(
    ReceiverUrlSync.ReceiverUrlProperty,
    cmdLine.getString(ReceiverUrlSync.ReceiverUrlOption, ReceiverUrlSync.ReceiverDefaultUrl)
  )))

  /**
   * Falls back to the command line or default, never to receiver.url.
   */
  private val bootstrapUrl: AtomicReference[String] = new AtomicReference[String](baseUrl(configuration.getString(
    ReceiverUrlSync.BootstrapReceiverUrlProperty,
    cmdLine.getString(ReceiverUrlSync.ReceiverUrlOption, ReceiverUrlSync.ReceiverDefaultUrl)
  )))

  // respond to property changes
  if (allowChangingUrls) {
    configuration.listen(ReceiverUrlSync.ReceiverUrlProperty, () => {
      val newUrl = configuration.getString(ReceiverUrlSync.ReceiverUrlProperty)
      info(s"Collector current base URL=${baseUrl.get} received new URL=$newUrl")
      if (baseUrl(newUrl) != baseUrl.get) {
        info(s"Collector would try pinging the URL $newUrl")
        // The new URL is only adopted after its ping returns "pong". Otherwise the current value
        // is written back to the configuration, and since that value equals the current base URL,
        // the comparison above finds no change.
        if (checkReceiverUrl(baseUrl(newUrl))) {
          info(s"Pointing collector to $newUrl")
          // Stop first, then swap, then start, so the restarted collector sends only to the new
          // URL.
          collectorControl.stop
          baseUrl set baseUrl(newUrl)
          collectorControl.start
        } else {
          // reverting
          changeReceiverUrl(baseUrl.get())
        }
      }
    }, false)

    configuration.listen(ReceiverUrlSync.BootstrapReceiverUrlProperty, () => {
      val newUrl = configuration.getString(ReceiverUrlSync.BootstrapReceiverUrlProperty)
      info(s"Setting bootstrap receiver URL to: $newUrl")
      bootstrapUrl set baseUrl(newUrl)
    }, false)
  }

  def currentBaseUrl: String = baseUrl.get

  override def revertToBootstrapUrls(): Unit = {
    // Changes only the in-memory URL, with no restart and no configuration update.
    baseUrl set bootstrapUrl.get()
  }

  def changeReceiverUrl(receiverUrl: String) {
    configuration.parse(Map(ReceiverUrlSync.ReceiverUrlProperty->receiverUrl))
  }

  private def baseUrl(urlPath: String): String = {
    val url = new URL(urlPath)
    if (url.getPort == -1 && url.getProtocol == "http")
      "http://" + url.getHost + ":23660"
    else
      urlPath
  }

  def checkReceiverUrl(url: String): Boolean = {
    try {
      RestClientRetries.makeRequest(baseUrl(url), "/rest/registry/ping", null, List(200)) {
        response => {
          info(s"checkReceiverUrl baseUrl=${baseUrl(url)} ping response received=${response.contents}")
          response.contents == "pong"
        }
      }
    } catch {
      // Any failure, including a non-200 status, counts as a failed ping rather than propagating.
      case th: Throwable =>
        warn(th, s"Invalid response from server while pinging sumo service. Reverting back to ${baseUrl.get()}")
        false
    }
  }

  override def toString(): String = {
    currentBaseUrl
  }
}

class TestReceiverUrlSync(
  cmdLine: Configuration,
  configuration: RemoteConfiguration,
  collectorControl: CollectorControl,
  allowChangingUrls: Boolean
) extends ReceiverUrlSync(cmdLine, configuration, collectorControl, allowChangingUrls) {
  override def checkReceiverUrl(url: String) = true
}

class FixedReceiverUrls(val currentBaseUrl: String = "") extends ReceiverUrls {
  def revertToBootstrapUrls() { /* noop */ }

  def changeReceiverUrl(receiverUrl: String): Unit = ???
}
