/*
 * Turns one line of Prometheus text format into a MetricDatapoint. parse trims the line, rejects
 * blank lines and lines starting with '#', and passes the text to splitMetric. splitMetric cuts
 * off the metric name, builds a label map from the brace-enclosed body through parseKeyValuePairs,
 * extractKVP and toMap, and uses getRemainingMetric to split the rest into a value and an optional
 * timestamp. The value token is checked against the denylist and converted to a Double. Malformed
 * input raises MetricFormatException or MetricEmptyException, and the object keeps no mutable
 * state between calls.
 */
package com.quavenor.interchange.collector

import com.quavenor.receiver.metrics.MetricDatapoint
import org.apache.commons.lang3.StringUtils
import scala.annotation.tailrec
import scala.collection.mutable

/**
 * Parse the metric string and extract dimensions and values.
 */
object PrometheusParser extends MetricFormatParser {

  /**
   * Each entry is compared with the whole value token, so these exact spellings are rejected
   * before the Double conversion runs.
   */
  private val denylistedValues = Set("+Inf", "-Inf", "NaN")
  /**
   * Entries pair by position with escapeStringTo, so an escaped backslash, an escaped quote and
   * backslash-n become a backslash, a quote and a newline.
   */
  private val escapeStringFrom = Array("\\\\", "\\\"", "\\n")
  private val escapeStringTo = Array("\\", "\"", "\n")

  /**
   * Parses the plain text metrics for Prometheus format:
   *
   * metricname{label1="labelValue1",label2="labelValue2"} metricValue
   *
   * @param plainText             - The string representation of the metric
   * @return The metric data point which has the fields extracted from the input plaintext
   */
  override def parse(plainText: String, throwOnInvalidTimestamp: Boolean = true): MetricDatapoint = {
    val trimmedMetric = plainText.trim
    if (trimmedMetric.nonEmpty && trimmedMetric(0) != '#') {
      // The first '{' and the last '}' are used, so a '}' inside a quoted label value does not end
      // the label body early.
      val labelStart = trimmedMetric.indexOf('{')
      val labelEnd = trimmedMetric.lastIndexOf('}')
      val (name, dimensions, remainingMetric) = splitMetric(labelStart, labelEnd, trimmedMetric)
      // remainingMetric holds one or two tokens, and index 1 is the optional timestamp.
      val timestamp = getTimestamp(remainingMetric, 1, plainText, throwException = false)
      if(denylistedValues.contains(remainingMetric(0))){
        throw new MetricEmptyException(s"${remainingMetric(0)} is not supported in the metrics value")
      }
      try {
        val value = remainingMetric(0).toDouble
        MetricDatapoint(timestamp, Some(value), "", name, dimensions, Map.empty)
      } catch {
        case _: NumberFormatException => throw new MetricFormatException(s"${remainingMetric(0)} is not a double value")
      }
    }
    else {
      throw new MetricEmptyException("Empty Metric or Metric starting with #")
    }
  }

  @tailrec
  private def findLastUnescapedQuote(remainingMetric: String, index: Int): Int = {
    // Scans forward from index and returns the first quote not preceded by a backslash, or -1 at
    // the end of the string; the index >= 1 guard keeps the look-behind inside the string.
    if (index == remainingMetric.length) -1
    else {
      if (index >= 1 && remainingMetric(index) == '"' && remainingMetric(index - 1) != '\\') {
        index
      } else{
        findLastUnescapedQuote(remainingMetric, index + 1)
      }
    }
  }

  @tailrec
  private def extractKVP(metric: String, index: Int, listOfKVP: List[String]): List[String] = {
    if (index == metric.length) listOfKVP
    else {
      // For ',a="x",b="y"', the first pass finds the quotes at 3 and 5 and the comma at 0 and
      // yields 'a="x"', then resumes at 6 and yields 'b="y"'.
      val indexOfNextQuote = metric.indexOf('"', index)
      if (indexOfNextQuote == -1) {
        throw new MetricFormatException("Missing a starting quote.")
      } else {

        val indexOfLastUnescapedQuote = findLastUnescapedQuote(metric, indexOfNextQuote + 1)
        // After the first pair, index sits just past the previous closing quote, so text like
        // 'a="x"b="y"' finds no comma and fails.
        val indexOfFirstComma = metric.indexOf(',', index)
        if(indexOfFirstComma == -1) throw new MetricFormatException("Missing a comma.")
        if (indexOfLastUnescapedQuote != -1){
          // Prepending reverses the pairs, and toMap writes them in that reversed order, so for a
          // duplicate label name the first occurrence in the text wins.
          val extendedListOfKVP = metric.substring(indexOfFirstComma + 1, indexOfLastUnescapedQuote + 1) :: listOfKVP
          extractKVP(metric, indexOfLastUnescapedQuote + 1, extendedListOfKVP)
        }
        else {
          throw new MetricFormatException("Missing closing quote.")
        }
      }
    }
  }
  private def parseKeyValuePairs(metric: String): List[String] = {
    if (metric.nonEmpty) {
      // The leading comma gives the first pair the same shape as later ones, and dropping one
      // trailing comma lets extractKVP stop exactly at the end of the string.
      val metricWithCommaPrefix = "," + metric.trim
      val metricFixedForTrailingComma = if (metricWithCommaPrefix.last == ',') {
        metricWithCommaPrefix.substring(0, metricWithCommaPrefix.length - 1)
      } else metricWithCommaPrefix
      extractKVP(metricFixedForTrailingComma, 0, Nil)
    }
    else Nil
  }

  private def splitMetric(labelStart: Int, labelEnd: Int, trimmedMetric: String) = {
    // labelStart > 0 requires a non-empty name before '{'; a '{' at position 0 falls through to
    // the brace-position errors below.
    if (labelStart > 0 && labelEnd > 0 && labelEnd > labelStart) {
      val name = trimmedMetric.substring(0, labelStart).trim
      val dimensions = toMap(parseKeyValuePairs(trimmedMetric.substring(labelStart + 1, labelEnd)))
      val remainingMetric = getRemainingMetric(trimmedMetric.substring(labelEnd + 1).trim)
      (name, dimensions, remainingMetric)
    }
    else if (labelStart > 0 && labelEnd > 0 && labelEnd < labelStart) {
      throw new MetricFormatException("Order of braces is not correct.")
    }
    else if (labelEnd != -1) {
      throw new MetricFormatException("Closing brace is not in the correct position.")
    }
    else if (labelStart != -1) {
      throw new MetricFormatException("Opening brace is not in the correct position.")
    }
    else {
      // A space is chosen whenever one exists anywhere in the line, even if a tab comes first.
      val separator = if (trimmedMetric.contains(' ')) ' ' else '\t'
      val nameEnd = trimmedMetric.indexOf(separator)
      val name = trimmedMetric.substring(0, nameEnd)
      val dimensions = Map[String, String]()
      val remainingMetric = getRemainingMetric(trimmedMetric.substring(nameEnd + 1).trim)
      (name, dimensions, remainingMetric)
    }
  }

  private def getRemainingMetric(trimmedMetric: String) = {
    val separator = if (trimmedMetric.contains(' ')) ' ' else '\t'
    // Splits at the first separator, so "12.5 1000" gives Array("12.5", "1000"), and any further
    // text stays in the timestamp token.
    val separatorPosition = trimmedMetric.indexOf(separator)
    if (separatorPosition == -1) {
      Array(trimmedMetric)
    } else {
      val value = trimmedMetric.substring(0, separatorPosition)
      val timestamp = trimmedMetric.substring(separatorPosition+1).trim
      Array(value, timestamp)
    }
  }

  /**
   * Unescape the value of a label as per the prometheus format spec.
   *
   * @param input - The label value (escaped)
   * @return The unescaped label value
   */
  private def unescape(input: String): String ={
    // replaceEach makes a single pass, so an escaped backslash followed by n yields a literal
    // backslash and n, not a newline.
    StringUtils.replaceEach(input, escapeStringFrom, escapeStringTo)
  }

  /**
   * extract label name and value
   * @param label - the input label string
   * @return label name and value
   */
  private def getLabelNameAndValue(label: String): Tuple2[String, String] = {
    // Splitting at the first '=' lets label values contain '='.
    val equalPosition = label.indexOf('=')
    if(equalPosition == -1){
      throw new MetricFormatException("Cannot parse labelName and labelValue")
    }
    val labelName = label.substring(0, equalPosition).trim
    val labelValue = label.substring(equalPosition + 1).trim
    (labelName, labelValue)
  }

  /**
   * Convert the List of String of format key1 = value1 to a map.
   *
   * @param input - The list of String in key = value format.
   * @return - A map with all the key values
   */
  private def toMap(input: List[String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()
    for (label <- input) {
      if (label.nonEmpty) {
        val (labelName, labelValue) = getLabelNameAndValue(label)
        if (labelValue(0) == '\"' && labelValue(labelValue.length - 1) == '\"') {
          if (labelName == null || labelName.isEmpty) {
            throw new MetricFormatException("Empty Label Name")
          }
          // Note: try to unescape only values. Label values could be arbitrary UTF-8 string
          val trimmedLabelValue = unescape(labelValue.substring(1, labelValue.length - 1).trim)
          // For a label body like 'job=" api "', the stored value is "api", because the quotes are
          // stripped and the inner text is trimmed before it is unescaped.
          map.put(labelName, trimmedLabelValue)
        }
        else throw new MetricFormatException("Label value not enclosed within double quotes")
      }
    }
    map.toMap
  }
}
