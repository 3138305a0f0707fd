/*
 * Reads and writes WatchpointChannelInfo subtypes, naming the two listed classes by a short type
 * hint under "info".
 */
package com.quavenor.collector.canonical.json

import com.quavenor.collector.canonical.thirdparty.WatchpointChannelInfo
import org.json4s.{Extraction, JObject, JValue, ShortTypeHints}

object WatchPointChannelInfoSerializer {
  implicit val watchPointChannelInfoFormats = new org.json4s.Formats {
    override val typeHints = ShortTypeHints(JsonSourceSerializer.WatchPointChannelInfoTypes, JsonSourceSerializer.WatchPointChannelPropertyName)
    val dateFormat = org.json4s.DefaultFormats.lossless.dateFormat
  }

  def serialize(info: WatchpointChannelInfo) = Extraction.decompose(info).asInstanceOf[JObject]

  /**
   * The concrete subclass comes from the "info" hint.
   */
  def deserialize(info: JValue) = Extraction.extract[WatchpointChannelInfo](info)

}
