/*
 * Fetches a resource over HTTP from the receiver's current base URL, sending the main collector
 * credentials and the JVM id as headers, and serves as the downloadResource behind every
 * ResourceDownloader read. A 200 response returns the open body stream; any other status drains
 * the body and raises UnacceptableResponseException.
 */
package com.quavenor.collector.upgrade

import com.quavenor.collector.auth.CollectorRegistrationManager
import com.quavenor.collector.rest.{RestClient, RestClientResponse, UnacceptableResponseException}
import com.quavenor.collector.ReceiverUrls
import com.quavenor.scala.collector.ApacheHttpClient._
import com.quavenor.scala.collector.Collector
import org.apache.http.client.methods.HttpGet
import org.apache.http.util.EntityUtils

class HttpResourceDownloader(restUrl: ReceiverUrls,
                             registrationManager: CollectorRegistrationManager) extends RestClient with ResourceDownloader {
  def baseUrl = restUrl.currentBaseUrl

  override protected def downloadResource(path: String) = {
    // Credentials are read on each call, so every retry attempt uses the current ones; with no
    // main alias the call fails before sending anything.
    val credentials = registrationManager.credentials(Collector.MAIN_CREDENTIAL_ALIAS).getOrElse(
      throw new RuntimeException("No credentials found for alias main."))

    val request = new HttpGet(baseUrl + "/" + path)
    request.addHeader(acceptHeader, "*")
    request.addHeader(collectorIdHeader, credentials.credentialId)
    request.addHeader(collectorPrivateKeyHeader, credentials.credentialKey)
    request.addHeader(collectorJvmId, CollectorRegistrationManager.JvmId)

    val response = httpClient.execute(request)
    val statusCode = response.getStatusLine.getStatusCode

    if (statusCode == 200) {
      // The body stream is returned unread, and the caller must close it, as copyStream and
      // downloadAndExtractTarGzToDir do.
      response.getEntity.getContent
    } else {
      // Consuming the entity frees the connection before the error is raised.
      EntityUtils.consume(response.getEntity)
      throw new UnacceptableResponseException(RestClientResponse(
        statusCode, "Failed to download resource from " + request.getURI))
    }
  }
}
