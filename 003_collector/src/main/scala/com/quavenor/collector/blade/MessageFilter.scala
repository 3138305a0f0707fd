/*
 * Passes a message through an ordered list of processing rules, where each rule may transform the
 * message or drop it by returning None. It also sums the forwarding counters of those rules that
 * forward. The rule list is swapped whole by setFilterRules, and accept and getRuleStats each
 * iterate over the list they read at the start.
 */
package com.quavenor.collector.blade

import com.quavenor.collector.blade.forwarding.ForwardingRuleProcessing
import com.quavenor.collector.input.HasFilterable

trait MessageFilter {
  def accept[T: Filterable](message: T, context: Option[MessageFilterContext[T]] = None): Option[T]

  def getRuleStats(): RuleStats
}

case class MessageFilterContext[T](filterable: HasFilterable[T], isSyslogForwarding: Boolean = false)

case class RuleStats(forwardMessages: Long, forwardBytes: Long, forwardTimeMs: Long)

class RegexMessageFilter extends MessageFilter {
  /**
   * The list is replaced as a whole and never changed in place, so a caller iterating over it sees
   * one consistent set of rules.
   */
  @volatile private var filterRules: List[ProcessingRule] = List.empty

  def setFilterRules(rules: List[ProcessingRule]): Unit = {
    filterRules = rules
  }

  def setFilterRules(rules: ProcessingRule*): Unit = {
    filterRules = rules.toList
  }

  def accept[T: Filterable](message: T, context: Option[MessageFilterContext[T]] = None): Option[T] = {
    var ret: Option[T] = Some(message)
    filterRules.foreach { rule =>
      // Once any rule returns None, the remaining rules are skipped and accept returns None.
      if (ret.nonEmpty) {
        // A failing rule is skipped; the message keeps its current state.
        try {
          ret = rule.applyRule(ret.get, context)
        } catch {
          case e: Throwable =>
        }
      }
    }
    ret
  }

  def getRuleStats(): RuleStats = {
    var messagesForwarded = 0L
    var bytesForwarded = 0L
    var forwardTimeMs = 0L
    filterRules.foreach {
      // Only forwarding rules contribute to the totals; for example, forwarding rules reporting 3
      // and 5 messages give forwardMessages 8.
      case rule: ForwardingRuleProcessing =>
        val messagesForwardedStats = rule.getForwardedMessageStats
        messagesForwarded += messagesForwardedStats.forwardMessages
        bytesForwarded += messagesForwardedStats.forwardBytes
        forwardTimeMs += messagesForwardedStats.forwardTimeMs
      case _ =>
    }
    RuleStats(messagesForwarded, bytesForwarded, forwardTimeMs)
  }
}
