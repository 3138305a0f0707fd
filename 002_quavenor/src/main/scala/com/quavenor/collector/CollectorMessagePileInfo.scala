/*
 * Pairs a message pile with its audit data. The implicit conversion lets a bare pile stand where
 * this pair is expected, with an empty audit map and list.
 */
package com.quavenor.collector

import com.quavenor.collector.audit.MessageAuditAndCounting
import com.quavenor.interchange.collector.v1.CollectorMessagePile

case class CollectorMessagePileInfo(pile: CollectorMessagePile, messageAuditInfo: MessageAuditAndCounting)

object CollectorMessagePileInfo {
  implicit def toCollectorMessagePileInfo(pile: CollectorMessagePile): CollectorMessagePileInfo =
    CollectorMessagePileInfo(pile, MessageAuditAndCounting(Map.empty, List.empty))
}
