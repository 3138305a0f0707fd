package com.quavenor.collector.blade.forwarding

import java.util.regex.Matcher

import com.quavenor.interchange.collector.v1.CollectorMetadata

class ForwardingMessageEvaluator {
  /**
   * Support evaluation of metadata variable.
   *
   * @param message  the content of the forwarding message
   * @param metadata the collector metadata of the message
   * @return the content of the forwarding message that embedded with metadata.
   */
  def evaluate(message: String, metadata: CollectorMetadata): String = {
    // metadata values are inserted literally, so '\' and '$' in them are quoted
    message
      .replaceAll("""\{file\}""", Matcher.quoteReplacement(Option(metadata.getName).getOrElse("").toString))
      .replaceAll("""\{hostname\}""", Matcher.quoteReplacement(Option(metadata.getHost).getOrElse("").toString))
      .replaceAll("""\{category\}""", Matcher.quoteReplacement(Option(metadata.getCategory).getOrElse("").toString))
  }
}
