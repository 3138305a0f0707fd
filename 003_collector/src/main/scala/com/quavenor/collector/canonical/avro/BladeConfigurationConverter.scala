/*
 * Converts Avro blade configurations into collector BladeConfiguration values, one for each list
 * element, in the same order.
 */
package com.quavenor.collector.canonical.avro

import com.quavenor.collector.blade.{BladeConfiguration => CollectorBladeConfiguration}
import com.quavenor.interchange.collector.v1.{BladeConfiguration => AvroBladeConfiguration}

import scala.collection.mutable.Buffer
import scala.jdk.CollectionConverters._

object BladeConfigurationConverter {
  def toBladeConfigurations(avroBlades: java.util.List[AvroBladeConfiguration]): Buffer[CollectorBladeConfiguration] = {
    avroBlades.asScala.map(x => toBladeConfiguration(x))
  }

  def toBladeConfiguration(avroBlade: AvroBladeConfiguration): CollectorBladeConfiguration = {
    // Avro keys and values are CharSequence, so toString gives plain Strings; a repeated key keeps
    // its last value in toMap.
    val configurationPairSeq = avroBlade.getConfiguration.asScala.map(x => (x.getKey.toString, x.getValue.toString))
    CollectorBladeConfiguration(avroBlade.getBladeId, avroBlade.getBladeType, avroBlade.getBladeName.toString, configurationPairSeq.toMap)
  }
}
