package com.quavenor.collector

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.quavenor.collector.CollectorProperties._
import com.quavenor.scala.collector.HttpException
import com.quavenor.util.TimeCached
import com.quavenor.util.time.TimeConstants._
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.config.RequestConfig.Builder
import org.apache.http.client.methods.{HttpGet, HttpPut}
import org.apache.http.impl.client.{CloseableHttpClient, HttpClientBuilder}
import org.apache.http.util.EntityUtils

/**
  * Simple cache that helps us avoid repeatedly querying the AWS metadata service.
  */
object AwsMetadataCache extends MetadataCache {

  override val metadataKey = MetadataKey("AwsMetadata")

  private val objectMapper = new ObjectMapper()
  private val metadataBaseUrl = AwsMetadataBaseUrl.get
  private val enabled = AwsMetadataCacheEnabled.get
  private val imdsV2TokenHeader = AwsMetadataV2TokenHeader.get
  private val imdsV2TokenRequestUrl = AwsMetadataV2TokenRequestUrl.get
  private val imdsV2TokenTtlHeader = AwsMetadataV2TokenTtlHeader.get
  private val imdsV2TokenTtlSeconds = AwsMetadataV2TokenTtlSeconds.get
  private val enableImdsV1Fallback = AwsMetadataEnableImdsV1Fallback.get
  private val maxTimeout = AwsMetadataCacheFetchTimeout.get
  private val clientBuilder: HttpClientBuilder = HttpClientBuilder.create()
  /**
   * One timeout value applies to connecting, reading and waiting for a pooled connection.
   */
  private val requestConfigBuilder: Builder = RequestConfig
    .custom()
    .setSocketTimeout(maxTimeout)
    .setConnectionRequestTimeout(maxTimeout)
    .setConnectTimeout(maxTimeout)

  private val client: CloseableHttpClient =
    clientBuilder
      .setDefaultRequestConfig(requestConfigBuilder.build())
      .build()

  import scala.jdk.CollectionConverters._

  /**
   * Lazy, and the token is reused until its own TTL passes, for example 21600 seconds becomes
   * 21600000 ms; forceUpdate replaces it early after a failed fetch.
   */
  private lazy val fetchTokenForImdsV2Cached : TimeCached[String] = TimeCached(fetchTokenForImdsV2, imdsV2TokenTtlSeconds.toInt.secondsAsMs)

  val InstanceIdKey = "instanceId"
  val RegionKey = "region"
  val InstanceTypeKey = "instanceType"
  val AvailabilityZoneKey = "availabilityZone"
  // WARNING: The account id is *not* contained within the public instance metadata
  // This is only available within the instance identity document
  val AccountIdKey = "accountId"

  /**
   * On a miss this blocks while the loader fetches from the metadata service.
   */
  override def getMetadata(key: String): Option[String] = {
    // Calling once to make sure the cache is populated as
    // opposed to multiple calls to cache.getIfPresent(...)
    cache.get(metadataKey) match {
      case None => None
      case Some(metadata) => metadata.map.get(key)
    }
  }

  /**
    * The cache's loading/caching duration is configurable.
    *
    * Since the cache can only request one key at a time, the underlying implementation only
    * performs a single AWS metadata request, and each request returns *ALL* of the metadata currently
    * loaded on the instance.
    *
    * We assume that all of this metadata is JSON serializable
    *
    * AWS's metadata server confirms to the following API with v2 apis requiring a token:
    *  1. GET request without a path returns base availability metadata
    *  2. Following GETs get data at the required path.
    * https://docs.aws.amazon.com/AWSEC2/latest/UserGuide/configuring-instance-metadata-service.html
    */
  override def loadMetadata: Option[MetadataMap] = {
    // Any failure, including a disabled cache, yields None, which then stays cached for the
    // expiration period.
    try {
      if (!enabled) {
        return None
      }

      val response = fetchInstanceMetadata()

      val body = EntityUtils.toString(response.getEntity)

      val jsonNode = objectMapper.readValue(body, classOf[JsonNode])
      // Only top-level fields are kept.
      val fields = jsonNode
        .fields()
        .asScala
        .map(entry =>
          (entry.getKey, entry.getValue.asText)
        )

      Some(MetadataMap(fields.toMap))
    } catch {
      case ex: Exception => debug(ex, "Unable to fetch AWS Metadata")
        None
    }
  }

  private def fetchInstanceMetadata() = {
    try {
      val imdsV2Response = fetchMetadataImdsV2()
      val statusCode = imdsV2Response.getStatusLine.getStatusCode
      // A non-200 is converted into an exception so that the fallback cases below can catch it.
      if (statusCode != 200) {
        throw new HttpException(statusCode, EntityUtils.toString(imdsV2Response.getEntity).trim)
      }
      imdsV2Response
    } catch {
      // Without the fallback flag neither case matches, so the error reaches loadMetadata and
      // becomes None.
      case imdsv2Ex:HttpException if enableImdsV1Fallback =>
        info(s"Failed to fetch metadata using IMDS v2. Falling back to v1. Status code ${imdsv2Ex.statusCode}, message: ${imdsv2Ex.message}")
        fetchMetadataImdsV1()
      case ex: Exception if enableImdsV1Fallback =>
        info(s"Failed to fetch metadata using IMDS v2. Falling back to v1. Failed to connect. Check if you enabled IMDS v2 and hop limit. ")
        debug(ex, "Failed to fetch metadata using IMDS v2")
        fetchMetadataImdsV1()
    }
  }

  @scala.annotation.tailrec
  private def fetchMetadataImdsV2(retries: Int = 1): org.apache.http.client.methods.CloseableHttpResponse = {
    val token = fetchTokenForImdsV2Cached()
    val request = new HttpGet(metadataBaseUrl)
    request.setHeader(imdsV2TokenHeader, token)
    val response = client.execute(request)
    val statusCode = response.getStatusLine.getStatusCode
    // With the default of 1 retry there are at most two attempts; the last response is returned
    // whatever its status, and the caller turns a non-200 into an HttpException.
    if (statusCode == 200 || retries <= 0) {
      info(s"Fetched instance metadata using IMDS v2 with status code $statusCode.")
      response
    } else {
      // Retry with a new token if the request failed.
      EntityUtils.consumeQuietly(response.getEntity)
      fetchTokenForImdsV2Cached.forceUpdate()
      fetchMetadataImdsV2(retries - 1)
    }
  }

  /**
   * The status is logged but not checked; a non-200 body goes on to JSON parsing, which may fail
   * and yield None.
   */
  private def fetchMetadataImdsV1(): org.apache.http.client.methods.CloseableHttpResponse = {
    val response = client.execute(new HttpGet(metadataBaseUrl))
    val statusCode = response.getStatusLine.getStatusCode
    info(s"Fetched instance metadata using IMDS v1 with status code $statusCode.")
    response
  }

  /**
   * A failed token request throws an HttpException, which reaches fetchInstanceMetadata and can
   * trigger the v1 fallback.
   */
  private def fetchTokenForImdsV2 = {
    val tokenRequest = new HttpPut(imdsV2TokenRequestUrl)
    tokenRequest.addHeader(imdsV2TokenTtlHeader, imdsV2TokenTtlSeconds.toString)
    val response = client.execute(tokenRequest)
    val responseText = EntityUtils.toString(response.getEntity).trim
    if (response.getStatusLine.getStatusCode != 200) {
      error(s"Failed to get IMDS v2 token from AWS. Will retry after ${getExpirationSeconds} seconds. Response : $responseText")
      throw new HttpException(response.getStatusLine.getStatusCode, responseText)
    }
    info(s"Fetched token from IMDS v2 which will expire in $imdsV2TokenTtlSeconds seconds.")
    responseText
  }
}
