/*
 * Turns Docker's per-interface network statistics into metric datapoints, each tagged with its
 * category name and interface name. The metrics method takes the native networks map, keeps the
 * network-category definitions accepted by the filter, and pairs each one with every interface,
 * handing the actual construction to the inherited createDatapoint.
 */
package com.quavenor.collector.blade.docker

import com.github.dockerjava.api.model.StatisticNetworksConfig
import com.quavenor.interchange.collector.DockerMetricDefinitions.NetworkCategory
import com.quavenor.interchange.collector.{DockerMetricDefinitions, MetricCategory, MetricDefinition}
import com.quavenor.receiver.metrics.MetricDatapoint

import scala.jdk.CollectionConverters._
import scala.collection.immutable.{Map, Set}

/**
 * Network stats.
 * Contains separate entry for each interface.
 */
class NetworksStatsExtractor(override val dockerStats: DockerStats, override val filter: MetricDefinition => Boolean) extends DockerExtractor {
  private val tagInterface = "interface"

  override protected def category: MetricCategory = NetworkCategory
  override protected def input: AnyRef = dockerStats.native.getNetworks

  private def createDatapointWithInterface(definition: MetricDefinition, interface: String, stats: StatisticNetworksConfig): Option[MetricDatapoint] = {
    createDatapoint(
      definition,
      getDimensions = definition => Map(tagCategory -> category.name, tagInterface -> interface),
      getValue = { definition =>
        // The value is looked up by the definition's name in this interface's stats object.
        extractValue(s"${definition.name}", stats)
      }
    )
  }

  override def metrics: Set[MetricDatapoint] = {
    // Docker may report no networks at all
    if (input == null) {
      return Set.empty
    }

    // Two enabled definitions and three interfaces give up to six datapoints; a None from
    // createDatapoint is dropped by flatMap.
    DockerMetricDefinitions.getMetricsInCategory(category).toSet.filter(filter).flatMap { definition =>
      input.asInstanceOf[java.util.Map[String, StatisticNetworksConfig]].asScala.flatMap { case (interface, stats) =>
        createDatapointWithInterface(definition, interface, stats)
      }
    }
  }
}
