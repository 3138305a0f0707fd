package com.quavenor.collector.blade

import com.quavenor.util.log.Logging

import scala.collection.mutable
import scala.util.Try

/**
  * Message filter that keeps exclude and include rules ordered by how often they rejected a message,
  * so that the most effective rules are tried first. The reordering stops after
  * maxExcludeFilterReorderingCount rejections per rule kind.
  */
class MessageIncludeExcludeFilterOptimized(maxExcludeFilterReorderingCount: Int) extends RegexMessageFilter with Logging {

  type ProcessingRuleWithCount = ProcessingRule with ProcessingRuleCount

  @volatile
  private var _normalFilterRules: List[ProcessingRule] = List.empty

  @volatile
  private var _excludeOptimizedFilterRules: mutable.TreeSet[ProcessingRule with ProcessingRuleCount] =
  mutable.TreeSet.empty[ProcessingRule with ProcessingRuleCount](MessageIncludeExcludeFilterOptimized.usagesBasedOrdering)

  @volatile
  private var _includeOptimizedFilterRules: mutable.TreeSet[ProcessingRule with ProcessingRuleCount] =
  mutable.TreeSet.empty[ProcessingRule with ProcessingRuleCount](MessageIncludeExcludeFilterOptimized.usagesBasedOrdering)

  /**
   * These budgets are shared by all messages and are never reset, even by setFilterRules. Once one
   * reaches zero, that kind's order stays fixed.
   */
  private var remainingExcludeFilterCount: Int = maxExcludeFilterReorderingCount
  private var remainingIncludeFilterCount: Int = maxExcludeFilterReorderingCount

  def filterRules = _excludeOptimizedFilterRules.iterator ++
    _includeOptimizedFilterRules.iterator ++
    _normalFilterRules.iterator

  private def excludeOptimizedFilterRules: mutable.TreeSet[ProcessingRuleWithCount] = _excludeOptimizedFilterRules

  private def includeOptimizedFilterRules: mutable.TreeSet[ProcessingRuleWithCount] = _includeOptimizedFilterRules

  private def nonIncludeExcludeFilters: List[ProcessingRule] = _normalFilterRules

  /**
    * Sets the filters to be used by the accept method calls
    *
    * @param rules The List of new rules to set on the filter
    */
  override def setFilterRules(rules: List[ProcessingRule]): Unit = {

    val excludeRules = rules collect {
      case rule: ExcludeRuleBase with ProcessingRuleCount => rule
    }

    val includeRules = (rules collect {
      case rule: IncludeRuleBase with ProcessingRuleCount => rule.toSingleRegexIncludeFilters
    }).flatten

    // An include or exclude rule that doesn't mix in ProcessingRuleCount matches neither collect
    // and is filtered out here, so it lands in no list.
    val otherRules = rules filterNot { rule =>
      rule.isInstanceOf[ExcludeRuleBase] || rule.isInstanceOf[IncludeRuleBase]
    }

    _excludeOptimizedFilterRules =
      // Indexes follow list position. They give the tie-break that stops rules with equal counters
      // from collapsing into one.
      mutable.TreeSet[ProcessingRule with ProcessingRuleCount](excludeRules.zipWithIndex.map {
        case (rule, index) =>
          rule.index = index
          rule
      } :_*)(MessageIncludeExcludeFilterOptimized.usagesBasedOrdering)

    _includeOptimizedFilterRules =
      mutable.TreeSet[ProcessingRule with ProcessingRuleCount](includeRules.zipWithIndex.map {
        case (rule, index) =>
          rule.index = index
          rule
      } :_*)(MessageIncludeExcludeFilterOptimized.usagesBasedOrdering)

    _normalFilterRules = otherRules
  }

  override def setFilterRules(rules: ProcessingRule*): Unit = setFilterRules(rules.toList)

  /**
    * Tests the message against the set filters.
    *
    * @param message The message to test
    * @param context An Optional message context
    * @return the message if it is cleared to go through, None otherwise
    */
  override def accept[T: Filterable](message: T, context: Option[MessageFilterContext[T]] = None): Option[T] = {
    // Each stage gets the previous stage's result, and a None skips the stages after it.
    Some(message) flatMap { message =>
      applyExcludeFilter(message, context)
    } flatMap { message =>
      applyIncludeFilter(message, context)
    } flatMap { message =>
      applyNonIncludeExcludeFilter(message, context)
    }
  }

  def applyExcludeFilter[T: Filterable](message: T, context: Option[MessageFilterContext[T]] = None): Option[T] = {

    var ret: Option[T] = Some(message)

    for (
      rule <- excludeOptimizedFilterRules
      if ret.nonEmpty
    ) {
      // If applyRule throws, ret keeps its previous value, so the message passes this rule.
      Try { // Ignore failures in filters
        ret = rule.applyRule(ret.get, context)
        if(ret.isEmpty && remainingExcludeFilterCount > 0) {
          remainingExcludeFilterCount -= 1
          // The rule must leave the tree before useCounter changes, since the TreeSet finds it by
          // comparing counters. Changing the counter in place would leave it in the wrong slot,
          // and later remove calls would miss it.
          if (excludeOptimizedFilterRules.remove(rule)) {
            rule.useCounter = rule.useCounter + 1
            excludeOptimizedFilterRules.add(rule)
          }

          // Printing state post global recalibration to allow inspection
          if(remainingExcludeFilterCount == 0)
            info("Exclude filter post calibration " + excludeOptimizedFilterRules.mkString(", "))
        }
      }
    }

    ret
  }

  def applyIncludeFilter[T: Filterable](message: T, context: Option[MessageFilterContext[T]] = None): Option[T] = {

    var ret: Option[T] = Some(message)

    for (
      rule <- includeOptimizedFilterRules
      if ret.nonEmpty
    ) {
      Try { // Ignore failures in filters
        ret = rule.applyRule(ret.get, context)
        if(ret.isEmpty && remainingIncludeFilterCount > 0) {
          remainingIncludeFilterCount -= 1
          if (includeOptimizedFilterRules.remove(rule)) {
            rule.useCounter = rule.useCounter + 1
            includeOptimizedFilterRules.add(rule)
          }

          // Printing state post global recalibration to allow inspection
          if(remainingIncludeFilterCount == 0)
            info("Include filter post calibration " + includeOptimizedFilterRules.mkString(", "))
        }
      }
    }

    ret
  }

  def applyNonIncludeExcludeFilter[T: Filterable](message: T, context: Option[MessageFilterContext[T]] = None): Option[T] = {

    var ret: Option[T] = Some(message)

    for (
      rule <- nonIncludeExcludeFilters
      if ret.nonEmpty
    ) {
      Try { // Ignore failures in filters
        ret = rule.applyRule(ret.get, context)
      }
    }

    ret
  }

}

object MessageIncludeExcludeFilterOptimized {

  val usagesBasedOrdering: Ordering[ProcessingRule with ProcessingRuleCount] = new Ordering[ProcessingRule with ProcessingRuleCount] {
    def compare(
      x: ProcessingRule with ProcessingRuleCount,
      y: ProcessingRule with ProcessingRuleCount): Int = {

      // A rule with the higher useCounter sorts first. With counts 3 and 1, compare(x=3, y=1) = 1
      // - 3 = -2, so x is tried first.
      var res = y.useCounter - x.useCounter

      //This is to maintain stable sorting in the tree set
      if (res == 0) {
        res = x.index - y.index
      }
      res
    }
  }

}
