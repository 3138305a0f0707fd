/*
 * Groups forwarder messages and reports their total size and first source id.
 */
package com.quavenor.collector.input

import com.quavenor.interchange.types.SourceId

case class MessagePileForForwarderWithPosition(messages: List[MessageForForwarderWithPosition]) {

  /**
   * Summed once on first use; an empty pile has size 0.
   */
  lazy private val pileSize: Int = messages.foldLeft(0)((acc, message) => acc + message.size)

  def size: Int = pileSize

  /**
   * Gives the first source id present in message order, or None.
   */
  def sourceId(): Option[SourceId] = messages.map(_.metadata).flatMap(_.sourceId).headOption
}
