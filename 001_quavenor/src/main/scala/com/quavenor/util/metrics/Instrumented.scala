package com.quavenor.util.metrics

import com.codahale.metrics.MetricRegistry
import nl.grons.metrics4.scala.InstrumentedBuilder

/** Gives a class `metrics` (timer, meter, histogram, counter...) named after it, all in one shared registry. */
trait Instrumented extends InstrumentedBuilder {
  override val metricRegistry: MetricRegistry = Instrumented.metricRegistry
}

object Instrumented {
  val metricRegistry = new MetricRegistry
}
