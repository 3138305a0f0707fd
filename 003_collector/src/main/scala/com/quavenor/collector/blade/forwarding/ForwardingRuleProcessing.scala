/*
 * Stackable processing rule: once the underlying rule accepts a message, it records forwarding
 * statistics for the blade and pushes the message, with forwarding metadata, into a pipeline. The
 * statistics live in one concurrent map, keyed by blade id, in the companion object. applyRule
 * adds to an entry, and getForwardedMessageStats reads and zeroes it in one step. The companion
 * also supplies an implicit conversion from String to Encodable that compares values by their
 * text.
 */
package com.quavenor.collector.blade.forwarding

import java.util.concurrent.ConcurrentHashMap
import java.util.function.BiFunction

import com.quavenor.collector.blade.{Blade, Filterable, MessageFilterContext, ProcessingRule, RuleStats}
import com.quavenor.collector.blade.forwarding.ForwardingRuleProcessing.string2encodable
import com.quavenor.collector.canonical.ForwardFilter
import com.quavenor.collector.input.{Encodable, ForwarderMessageMetadata, MessageForForwarderWithPosition}
import com.quavenor.interchange.types.SourceId
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.Pipeline

trait ForwardingRuleProcessing extends ProcessingRule with Logging {
  protected val forwardingRule: ForwardFilter
  def pipeline: Pipeline[MessageForForwarderWithPosition]
  def shouldForwardToSumo = true
  def blade(): Blade

  /**
   * Because of abstract override, this trait must be mixed in after a ProcessingRule that
   * implements applyRule, and that rule's result decides whether the message matches. A matching
   * message is always forwarded, and it is kept for Sumo only when shouldForwardToSumo is true.
   */
  abstract override def applyRule[T: Filterable](msg: T, context: Option[MessageFilterContext[T]] = None): Option[T] = {
    val startTime = System.nanoTime()
    val filteredMessage = super.applyRule(msg, context)
    if (filteredMessage.nonEmpty) {
      val stringConverter = implicitly[Filterable[T]]
      val messageString = stringConverter.asFilterableString(msg).string
      // compute runs atomically for each key, so concurrent updates to the same blade's totals are
      // not lost. Bytes are the message's UTF-8 length, so "héllo" adds 6. Time is truncated to
      // whole milliseconds, so a call that takes less than 1 ms adds 0.
      ForwardingRuleProcessing.forwardMessageStatsMap.compute(blade.id, new BiFunction[Long, RuleStats, RuleStats] {
        override def apply(bladeId: Long, currentMessageStats: RuleStats): RuleStats = {
          if (currentMessageStats ne null) {
            RuleStats(
              currentMessageStats.forwardMessages + 1,
              currentMessageStats.forwardBytes + messageString.getBytes("UTF8").length,
              currentMessageStats.forwardTimeMs + (System.nanoTime() - startTime) / 1000000
            )
          } else {
            RuleStats(1, messageString.getBytes("UTF8").length, (System.nanoTime() - startTime) / 1000000)
          }
        }
      })
      // With no context, the metadata is null and syslog forwarding is false. An unset
      // transparentForwarding becomes false, and unset parameters become an empty map.
      val metadataWithLimits = ForwarderMessageMetadata(
        context.map { context => context.filterable.metaData(msg) }.orNull,
        context.exists(_.isSyslogForwarding),
        forwardingRule.transparentForwarding.getOrElse(false),
        blade.decodingCharsetName,
        Some(new SourceId(blade.id)),
        blade.fields,
        forwardingRule.parameters.getOrElse(Map.empty)
      )
      pipeline << MessageForForwarderWithPosition(messageString, metadataWithLimits)
      if (shouldForwardToSumo) Some(msg) else None
    } else {
      // the message doesn't match the forwarding rule, passing it on to sumo
      Some(msg)
    }
  }

  def getForwardedMessageStats: RuleStats = {
    ForwardingRuleProcessing.getAndReset(blade.id)
  }
}

object ForwardingRuleProcessing {
  private val forwardMessageStatsMap = new ConcurrentHashMap[Long, RuleStats]

  /**
   * Sets a blade's stats to zero and creates the entry if it is absent. Unlike getAndReset, it
   * discards the old values.
   */
  def clear(bladeId: Long): Unit = {
    forwardMessageStatsMap.compute(bladeId, new BiFunction[Long, RuleStats, RuleStats] {
      override def apply(bladeId: Long, ruleStats: RuleStats): RuleStats = {
        RuleStats(0L, 0L, 0L)
      }
    })
  }

  /**
   * Returns the stats gathered since the last reset and replaces them with zeros in the same
   * atomic step. A blade with no entry gets all zeros back and is given a zero entry.
   */
  def getAndReset(bladeId: Long): RuleStats = {
    var prevRuleStats = RuleStats(0L, 0L, 0L)

    // Thread safe accessing and clearing
    forwardMessageStatsMap.compute(bladeId, new BiFunction[Long, RuleStats, RuleStats] {
      override def apply(bladeId: Long, ruleStats: RuleStats): RuleStats = {
        // compute runs this function on the calling thread before it returns, so the var holds the
        // old stats by the time it is returned.
        if (ruleStats ne null) prevRuleStats = ruleStats

        RuleStats(0L, 0L, 0L)
      }
    })
    prevRuleStats
  }

  /**
   * Two wrappers of the same text are equal, as is a wrapper and any other Encodable whose
   * toString matches.
   */
  implicit def string2encodable(string: String): Encodable = new Encodable {
    override def toString: String = string
    override def equals(obj: scala.Any): Boolean = {
      obj match {
        case other: Encodable =>
          toString == other.toString
        case _ =>
          false
      }
    }
  }
}
