/*
 * Converts between numbered props such as prefix.1, prefix.2 and ordered string lists, for flat
 * config maps and JSON objects.
 */
package com.quavenor.collector.util

import com.fasterxml.jackson.databind.JsonNode
import scala.jdk.CollectionConverters._

object ListPropsHelper {
  // Extracts props of the form prefix.1=val1, prefix.2=val2, etc into a list in the prop order
  def getListProps(config: Map[String, String], propPrefix: String): List[String] = {
    // Sorting by length then text orders prefix.2, prefix.10, prefix.1 as 1, 2, 10.
    config.keySet.filter(_.startsWith(propPrefix + ".")).toList.sortBy(key => (key.length, key)).map(config)
  }

  def getListPropsFromJson(bladeObject: JsonNode, propPrefix: String): List[String] = {
    // Keeps the JSON field order, without sorting by number.
    bladeObject.fieldNames.asScala
      .filter(_.startsWith(propPrefix + "."))
      .map(bladeObject.get(_))
      .map(_.textValue())
      .toList
  }

  def getPropsMap(props: List[String], propPrefix: String): Map[String, String] = {
      // Numbering starts at 1, so List(x, y) gives prefix.1 -> x, prefix.2 -> y.
      props.indices.map(i => {
        (propPrefix + "." + (i + 1)) -> props(i)
      }).toMap
  }

  def storeListPropsInJson(bladeObject: collection.mutable.Map[String, Any], props: List[String], propPrefix: String): Unit = {
    bladeObject ++= getPropsMap(props, propPrefix)
  }
}
