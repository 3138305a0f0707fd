/*
 * Builds an interchange DataForwardSinkConfiguration from a DataForwardSink by copying its id and
 * name and storing the whole sink as pretty-printed JSON text. serialize fills the record, and
 * convertSinkToJsonString produces the JSON through the shared JsonDataForwardSinkSerializer.
 */
package com.quavenor.collector.canonical.avro

import com.quavenor.collector.canonical.DataForwardSink
import com.quavenor.collector.canonical.json.{JsonDataForwardSinkSerializer, JsonToByteArrayConverter}
import com.quavenor.interchange.collector.v1.{DataForwardSinkConfiguration, KVPair}
import org.json4s.native.JsonMethods

class AvroDataForwardSinkConfigurationSerializer {

  val serializer = new JsonDataForwardSinkSerializer

  /**
   * A null key is rejected with a NullPointerException before any KVPair is created.
   */
  private def pair(key: String, value: String): KVPair = {
    if (key == null) {
      throw new NullPointerException("key is null")
    }

    // a null value is stored as an empty string
    val pair = new KVPair()
    pair.setKey(key)
    pair.setValue("")

    if (value != null) {
      pair.setValue(value)
    }

    pair
  }

  def serialize(sink: DataForwardSink): DataForwardSinkConfiguration = {
    val avroSink = new DataForwardSinkConfiguration()
    avroSink.setSinkId(sink.id)
    avroSink.setSinkName(sink.sinkName)

    val jsonString = convertSinkToJsonString(sink)
    avroSink.setConfiguration(jsonString)

    avroSink
  }

  private def convertSinkToJsonString(sink: DataForwardSink): String = {
    // The serialized JSON is turned into bytes and parsed back, then rendered with pretty, so the
    // stored configuration is indented multi-line text.
    val sinkBytes = JsonToByteArrayConverter.fromJson(serializer.serialize(sink))
    JsonMethods.pretty(JsonMethods.render(JsonToByteArrayConverter.toJson(sinkBytes)))
  }
}
