/*
 * Turns a container's block I/O stats into tagged datapoints. For each blkio metric definition
 * that passes the filter, reflection calls the getter named after the definition on the native
 * stats object. Each entry in the returned list becomes a datapoint tagged with category, major,
 * minor and op.
 */
package com.quavenor.collector.blade.docker

import java.lang.reflect.Method

import com.github.dockerjava.api.model.BlkioStatEntry
import com.quavenor.interchange.collector.{DockerMetricDefinitions, MetricCategory, MetricDefinition}
import com.quavenor.receiver.metrics.MetricDatapoint

class BlkioStatsExtractor(override val dockerStats: DockerStats, override val filter: MetricDefinition => Boolean) extends DockerExtractor {
  private val tagMajor = "major"
  private val tagMinor = "minor"
  private val tagOp = "op"

  override protected def category: MetricCategory = DockerMetricDefinitions.BlkioCategory

  private def createBlkioDatapoints(definition: MetricDefinition): Set[MetricDatapoint] = {
    // getDeclaredMethod finds only methods declared on the runtime class itself, and throws
    // NoSuchMethodException if the derived name matches none.
    val method: Method = input.getClass.getDeclaredMethod(DockerExtractor.getMethodName(definition.name))
    // A null list from the getter yields an empty set instead of failing.
    Option(method.invoke(input).asInstanceOf[java.util.List[BlkioStatEntry]]).map(list => {
      import scala.jdk.CollectionConverters._

      list.asScala.flatMap(blkioEntry => {
        val major = blkioEntry.getMajor.toString
        val minor = blkioEntry.getMinor.toString
        val op = blkioEntry.getOp
        // The value is read through its string form, so any numeric type parses to Double.
        val value = blkioEntry.getValue.toString.toDouble

        createDatapoint(definition, _ => Map(tagCategory -> category.name, tagMajor -> major, tagMinor -> minor, tagOp -> op), _ => Some(value))
      }).toSet
    }).getOrElse(Set.empty)
  }

  override def input: AnyRef = dockerStats.native.getBlkioStats()

  override def metrics: Set[MetricDatapoint] = {
    DockerMetricDefinitions.getMetricsInCategory(category).toSet.filter(filter).flatMap(definition => {
      createBlkioDatapoints(definition)
    })
  }
}
