/*
 * Turns MetricDatapoint values, singly or in lists, into compact JSON text and parses such text
 * back through json4s, using the implicit default formats.
 */
package com.quavenor.receiver.metrics

import org.json4s.DefaultFormats
import org.json4s.native.JsonMethods._
import org.json4s._

object DatapointSerializer {
  implicit val formats = DefaultFormats

  def toJson(metrics: List[MetricDatapoint]) = {
    compact(render(Extraction.decompose(metrics)))
  }

  def toJson(metric: MetricDatapoint) = {
    compact(render(Extraction.decompose(metric)))
  }

  /**
   * Throws if the text is not valid JSON or cannot be mapped onto MetricDatapoint.
   */
  def metricFromJson(string: String) = {
    Extraction.extract[MetricDatapoint](parse(string))
  }

  def metricListFromJson(string: String) = {
    Extraction.extract[List[MetricDatapoint]](parse(string))
  }
}
