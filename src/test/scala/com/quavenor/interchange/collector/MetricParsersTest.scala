/*
 * Pins down the three metric line parsers (Graphite, Carbon 2.0 and Prometheus text): each line
 * becomes a data point or is rejected with MetricFormatException or MetricEmptyException.
 */
package com.quavenor.interchange.collector

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class MetricParsersTest {

  @Test def graphiteLineGivesNameValueAndTimestampInMs(): Unit = {
    // A run of spaces between fields is accepted, and the seconds timestamp is scaled to
    // milliseconds: 1510960875 becomes 1510960875000.
    val dp = GraphiteParser.parse("servers.web1.cpu  42.5 1510960875")
    assertEquals("servers.web1.cpu", dp.name)
    assertEquals(Some(42.5), dp.average)
    assertEquals(1510960875000L, dp.timestamp)
    // "nan" is accepted as NaN, while a negative timestamp is rejected.
    assertTrue(GraphiteParser.parse("a nan 1510960875").average.get.isNaN)
    assertThrows(classOf[MetricFormatException], () => GraphiteParser.parse("a 1 -5"))
  }

  @Test def carbon2LineSplitsTagsFromMetadata(): Unit = {
    // A double space separates tags from metadata. The timestamp 1510960875123 is kept as it is,
    // not multiplied by 1000.
    val dp = Carbon2Parser.parse("metric=myMetric foo=bar  unit=ms 42 1510960875123")
    assertEquals(Map("metric" -> "myMetric", "foo" -> "bar"), dp.dimensions)
    assertEquals(Map("unit" -> "ms"), dp.metadata)
    assertEquals(1510960875123L, dp.timestamp)
    assertThrows(classOf[MetricFormatException], () => Carbon2Parser.parse("=x foo=bar  1 1510960875"))
  }

  @Test def prometheusLineWithLabelsAndRejectedLines(): Unit = {
    val dp = PrometheusParser.parse("""http_requests_total{method="post",code="200"} 1027 1395066363""")
    assertEquals("http_requests_total", dp.name)
    assertEquals(Map("method" -> "post", "code" -> "200"), dp.dimensions)
    assertEquals(Some(1027.0), dp.average)
    assertEquals(1395066363000L, dp.timestamp)
    // A comment line and a +Inf value both count as empty; an unquoted label value is a format
    // error.
    assertThrows(classOf[MetricEmptyException], () => PrometheusParser.parse("# HELP x"))
    assertThrows(classOf[MetricEmptyException], () => PrometheusParser.parse("x +Inf"))
    assertThrows(classOf[MetricFormatException], () => PrometheusParser.parse("""x{a=b} 1"""))
  }
}
