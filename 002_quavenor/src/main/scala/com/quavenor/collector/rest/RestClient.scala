package com.quavenor.collector.rest

import com.quavenor.scala.collector.ApacheHttpClient
import com.quavenor.util.log.Logging
import org.apache.http.client.methods.{HttpGet, HttpPost}
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.{ContentType, StringEntity}
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.util.EntityUtils
import org.apache.logging.log4j.ThreadContext

/**
 * Message carries only the status code, e.g. "Error 401".
 */
case class UnacceptableResponseException(result: RestClientResponse) extends Exception("Error %d".format(result.statusCode))
case class RestClientResponse(statusCode: Int, contents: String, headers: Map[String, String] = Map.empty)

/**
 * Calls a REST endpoint of the service: GET without a body, POST (JSON) with one, params on the
 * query string. An answer whose status is not in acceptableResults throws
 * UnacceptableResponseException; the others go to responseConverter.
 */
trait RestClient extends Logging {
  @volatile private var client: CloseableHttpClient = _

  def httpClient: CloseableHttpClient = synchronized {
    if (client == null) client = ApacheHttpClient.createHttpClient(5 * 60 * 1000, 30 * 1000)
    client
  }

  /** Builds a new client, e.g. after the proxy settings changed. */
  def refreshClient(): Unit = synchronized {
    if (client != null) client.close()
    client = null
  }

  /** Names this thread's log lines after the collector alias (log4j thread context "prefix"). */
  def threadLocalPrefix(alias: String): Unit = ThreadContext.put("prefix", alias)

  protected def makeRequest[T](hostname: String, path: String, body: String, acceptableResults: Seq[Int],
                               params: Map[String, String] = Map.empty, headers: Map[String, String] = Map.empty)
                              (responseConverter: RestClientResponse => T): T = {
    val uri = new URIBuilder(hostname.stripSuffix("/") + "/" + path.stripPrefix("/"))
    params.foreach { case (k, v) => uri.addParameter(k, v) }
    val request = if (body == null) new HttpGet(uri.build()) else {
      val post = new HttpPost(uri.build())
      post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON))
      post
    }
    headers.foreach { case (k, v) => request.addHeader(k, v) }
    debug(s"${request.getMethod} $hostname$path")
    val httpResponse = httpClient.execute(request)
    val response = try {
      RestClientResponse(httpResponse.getStatusLine.getStatusCode,
        Option(httpResponse.getEntity).map(EntityUtils.toString(_, "UTF-8")).getOrElse(""),
        httpResponse.getAllHeaders.map(h => h.getName -> h.getValue).toMap)
    } finally httpResponse.close()
    if (!acceptableResults.contains(response.statusCode)) throw UnacceptableResponseException(response)
    responseConverter(response)
  }
}
