/*
 * Applies one list of processing rules to a single message filter and gives that same filter
 * instance to every input; the first input's blade decides whether the optimized include/exclude
 * filter replaces it.
 */
package com.quavenor.collector.blade

import com.quavenor.collector.input.Input

trait ConfigurableFilterRules {

  type T
  
  def configureFilterRules(inputs: Iterable[Input[T]], rules: List[ProcessingRule])
}

trait RegexFilterRules extends ConfigurableFilterRules {

  var messageFilter = new RegexMessageFilter

  override def configureFilterRules(inputs: Iterable[Input[T]], rules: List[ProcessingRule]) {
    val bladeOpt = inputs.headOption.map(_.blade)

    // If inputs is empty or the blade is not optimized, the current filter is kept, and the new
    // rules are still set on it.
    messageFilter = bladeOpt match {
      case Some(blade) if blade.includeExcludeFilterOptimized => new MessageIncludeExcludeFilterOptimized(blade.maxExcludeFilterReorderingCount)
      case _ => messageFilter
    }

    messageFilter.setFilterRules(rules)
    inputs.foreach(_.setMessageFilter(messageFilter))
  }
}
