/*
 * Lets an implementation supply metric definitions grouped by category, then answers lookups over
 * them and turns a definition into a SelectedMetric that carries its category's name. Lookups
 * other than the one by category name scan the list in order, so the first matching entry wins.
 */
package com.quavenor.interchange.collector

import com.quavenor.interchange.types.SelectedMetric

trait MetricDefinitions {

  val metricsByCategory: List[(MetricCategory, List[MetricDefinition])]

  /**
   * The Set drops equal case-class values, so a definition listed under two categories appears
   * only once.
   */
  lazy val allMetricDefinitions: Set[MetricDefinition] = metricsByCategory.flatMap(_._2).toSet

  lazy val allMetricCategories: Set[MetricCategory] = metricsByCategory.map(_._1).toSet

  def getMetricCategory(categoryName: String): Option[MetricCategory] = {
    allMetricCategories.find(_.name == categoryName)
  }

  def getMetricDefinition(categoryName: String, metricName: String): Option[MetricDefinition] = {
    metricsByCategory.
      find(_._1.name == categoryName).
      flatMap { case (_, v) => v.find(_.name == metricName) }
  }

  def getMetricsInCategory(category: MetricCategory): List[MetricDefinition] = {
    metricsByCategory.find(_._1 == category).map(_._2).getOrElse(List.empty[MetricDefinition])
  }

  /**
   * Throws a RuntimeException when no category contains the definition, and toSelectedMetric
   * passes that failure on.
   */
  def getMetricCategory(metricDefinition: MetricDefinition): MetricCategory = {
    metricsByCategory.
      find(_._2.contains(metricDefinition)).
      map(_._1).
      getOrElse(throw new RuntimeException(s"MetricDefinition [${metricDefinition}] is not defined in any category."))
  }

  def toSelectedMetric(metricDefinition: MetricDefinition): SelectedMetric = {
    val category = getMetricCategory(metricDefinition)
    SelectedMetric(category.name, metricDefinition.name)
  }

}

case class MetricDefinition(name: String, units: String, description: String)

case class MetricCategory(name: String, enabledByDefault: Boolean, addsDimensions: Boolean)
