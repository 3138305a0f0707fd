/*
 * Names a metric by category and metric, and checks a list of selections against the known metric
 * definitions, reporting every unknown pair in one failure.
 */
package com.quavenor.interchange.types

import com.quavenor.collector.canonical.{CollectorStoreValidationFailure, InvalidMetricNames}
import com.quavenor.collector.canonical.ValidationDSL.RichBoolean
import com.quavenor.interchange.collector.MetricDefinitions
import com.quavenor.util.validation.ValidationNel

case class SelectedMetric(category: String, metric: String)

object SelectedMetric {
  def validate(selectedMetrics: List[SelectedMetric],
               definition: MetricDefinitions): ValidationNel[CollectorStoreValidationFailure, Unit] = {
    // A selection is unknown when the definitions have no entry for its pair, and repeated
    // selections stay repeated.
    val nonExistMetric = selectedMetrics.filterNot(sm => definition.getMetricDefinition(sm.category, sm.metric).isDefined)

    // The unknown pairs are joined as category:metric with commas, for example "cpu:load,disk:io".
    nonExistMetric.isEmpty orElse InvalidMetricNames(nonExistMetric.map(sm => s"${sm.category}:${sm.metric}").mkString(","))
  }
}
