/*
 * Keeps the latest metadata snapshot for each MetadataKey in a Guava LoadingCache whose entries
 * expire a configured number of seconds after they are written. A cache miss runs the
 * implementer's loadMetadata through the loader and logs what it returned.
 */
package com.quavenor.collector

import java.util.concurrent.TimeUnit

import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.quavenor.collector.CollectorProperties.MetadataCacheExpirationSeconds
import com.quavenor.util.log.Logging

/**
  * Simple cache to hold the latest metadata value for a particular MetadataKey
  */
trait MetadataCache extends Logging {

  def loadMetadata: Option[MetadataMap]

  def getMetadata(key: String): Option[String]

  protected val metadataKey: MetadataKey

  private val expiration = MetadataCacheExpirationSeconds.get

  def getExpirationSeconds: Int = expiration

  protected val cache: LoadingCache[MetadataKey, Option[MetadataMap]] =
    CacheBuilder.newBuilder()
      .expireAfterWrite(expiration, TimeUnit.SECONDS)
      .build(new CacheLoader[MetadataKey, Option[MetadataMap]]() {
        // A None result is stored like any other value, so a failed load is not retried until that
        // entry expires.
        def load(key: MetadataKey): Option[MetadataMap] = {
          val loadedValue = loadMetadata
          info(s"Latest load for key $key is $loadedValue")
          loadedValue
        }
      })
}
