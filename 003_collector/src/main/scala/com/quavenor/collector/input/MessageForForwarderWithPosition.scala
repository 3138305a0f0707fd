/*
 * Pairs an encodable message with forwarding metadata; size counts characters of its text, not
 * bytes.
 */
package com.quavenor.collector.input

case class MessageForForwarderWithPosition(message: Encodable,
                                           metadata: ForwarderMessageMetadata,
                                           position: Option[InputPosition] = None) {

  def size: Int = message.toString.length

}
