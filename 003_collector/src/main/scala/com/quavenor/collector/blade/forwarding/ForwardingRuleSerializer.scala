/*
 * Converts a SinkSetting to and from pretty-printed JSON with json4s, through one implicit Formats
 * that both methods pick up. It adds ProtocolSerializer and short type hints for three sink
 * classes.
 */
package com.quavenor.collector.blade.forwarding

import com.quavenor.collector.canonical.json.ProtocolSerializer
import org.json4s.{DefaultFormats, Extraction, Formats, ShortTypeHints}
import org.json4s.native.JsonMethods.{parse, pretty, render}

object ForwardingRuleSerializer {

  // Sink subclasses are told apart by a "type" field in the JSON.
  implicit val formats = new Formats {
    override val typeHints = ShortTypeHints(List(classOf[HcpSink], classOf[GenericRestSink], classOf[SyslogSink]), "type")
    val dateFormat = DefaultFormats.lossless.dateFormat
  } + new ProtocolSerializer

  /**
   * Parsing throws on malformed JSON, and extraction throws when the fields or the type hint do
   * not match a known sink.
   */
  def deserializeSingleSink(sink: String) = {
    Extraction.extract[SinkSetting](parse(sink))
  }

  def serializeSingleSink(sink: SinkSetting) = {
    pretty(render(Extraction.decompose(sink)))
  }
}

case class SinkSetting(sink: Sink)
