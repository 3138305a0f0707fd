/*
 * Turns a DockerStats reading into metric datapoints. Each extractor takes the definitions of its
 * category, keeps those its filter accepts and reads each value by calling the getters named in
 * the definition's dotted name. extractAll runs seven extractors over one reading with a shared
 * selection test and merges their results into a single set, so equal datapoints collapse.
 */
package com.quavenor.collector.blade.docker

import com.google.common.base.CaseFormat
import com.quavenor.interchange.collector.{MetricCategory, DockerMetricDefinitions, MetricDefinition}
import com.quavenor.interchange.types.SelectedMetric
import com.quavenor.receiver.metrics.MetricDatapoint

trait DockerExtractor extends SafeDockerMetrics {

  protected def category: MetricCategory
  protected def filter: MetricDefinition => Boolean
  protected def tagCategory: String = DockerExtractor.tagCategory

  /**
   * A definition whose value cannot be read gives None, and flatMap drops it.
   */
  def metrics: Set[MetricDatapoint] = {
    DockerMetricDefinitions.getMetricsInCategory(category).toSet
      .filter(filter)
      .flatMap(definition => createDatapoint(definition))
  }

  protected def timestamp: Long = dockerStats.read.millis

   protected def input: AnyRef

   // By default the datapoint has one dimension, "category" mapped to the category name, and its
   // value is read with the definition name as the getter path.
   protected def createDatapoint(
    definition: MetricDefinition,
    getDimensions: MetricDefinition => Map[String, String] = (definition: MetricDefinition) => Map(tagCategory -> category.name),
    getValue: MetricDefinition => Option[Double] = (definition: MetricDefinition) => extractValue(definition.name)
  ): Option[MetricDatapoint] =
     getValue(definition).map { v =>
       MetricDatapoint(
        timestamp = timestamp,
        average = Some(v),
        units = definition.units,
        name = definition.name,
        dimensions = getDimensions(definition),
        metadata = Map.empty
      )
    }

   protected def stripCategory(path: String): String = {
    if (path.startsWith(s"${category.name}.")) path.substring(category.name.length + 1) else path
  }

   // Walks the getter chain named by the dotted path and returns the first numeric value found
   protected def extractValue(path: String, stat: AnyRef = input): Option[Double] = try {
    if (stat != null) {
      val sections: Array[String] = path.split('.')
      var current = stat
      sections.foreach { section =>
        // A section such as total_usage calls getTotalUsage with no arguments. getDeclaredMethod
        // finds only methods declared on the object's own class, and a missing method throws,
        // which the catch turns into None.
        val method = current.getClass.getDeclaredMethod(DockerExtractor.getMethodName(section))
        if (method != null) {
          method.invoke(current) match {
            // A Number ends the walk at once, even if sections remain. A null result matches
            // neither case and gives None.
            case number: Number => return Option(number).map(_.toString.toDouble)
            case o: AnyRef => current = o
            case _ => return None
          }
        }
      }
    }
    None
  } catch {
    case e: Exception => {
      debug(e, s"Failed to extract value for ${path}")
      None
    }
  }
}

object DockerExtractor {
  val tagCategory: String = "category"

  def extractAll(dockerStats: DockerStats, selectedMetrics: List[SelectedMetric]): Set[MetricDatapoint] = {
    def isSelected(metric: MetricDefinition): Boolean =
      // An empty selection keeps every metric; otherwise a definition is kept only if its
      // SelectedMetric form is in the list.
      selectedMetrics.isEmpty || selectedMetrics.contains(DockerMetricDefinitions.toSelectedMetric(metric))

    (
    new CpuStatsExtractor(dockerStats, isSelected(_)).safeMetrics ::
    new NetworksStatsExtractor(dockerStats, isSelected(_)).safeMetrics ::
    new MemoryStatsExtractor(dockerStats, isSelected(_)).safeMetrics ::
    new BlkioStatsExtractor(dockerStats, isSelected(_)).safeMetrics ::
    new PidsStatsExtractor(dockerStats, isSelected(_)).safeMetrics ::
    new CpuPercentageCalculator(dockerStats, isSelected(_)).safeMetrics ::
    new MemoryPercentageCalculator(dockerStats, isSelected(_)).safeMetrics :: Nil).flatten.toSet
  }

  def getMethodName(path: String) = "get".concat(CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, path))
}
