/*
 * Flattens a SearchResult into a Map of String to Any for JSON output, and builds file names to
 * save it under. toMap copies the fixed fields, merges the "others" pairs into the top level, and
 * turns the message and query-result groups into lists of string maps through avroArrayToMap.
 * createFileName joins the source id, the current time to the second and a counter shared by all
 * calls.
 */
package com.quavenor.collector

import java.text.SimpleDateFormat
import java.util.concurrent.atomic.AtomicInteger
import java.util.{Date, List => JList}

import com.quavenor.interchange.collector.v1.{KVPairGroup, SearchResult}
import com.quavenor.interchange.types.SourceId
import com.quavenor.util.time.TimeSource

import scala.jdk.CollectionConverters._
import scala.collection.mutable
import scala.collection.mutable.ListBuffer

object AlertSearchResults extends TimeSource {
  /**
   * Each group becomes one immutable map; within a group a repeated key keeps its last value.
   */
  private def avroArrayToMap(avroGroups: JList[KVPairGroup]): ListBuffer[Map[String, Any]] = {
    val messages = new ListBuffer[Map[String, Any]]

    for (kvGroup <- avroGroups.asScala) {
      val message = mutable.Map[String, String]()
      for (pair <- kvGroup.getGroup.asScala) {
        message.update(pair.getKey.toString, pair.getValue.toString)
      }
      messages.append(message.toMap)
    }

    messages
  }

  def toMap(searchResult: SearchResult): Map[String, Any] = {
    val data = mutable.Map[String, Any]()
    data.put("searchName", searchResult.getSearchName.toString)
    data.put("searchQuery", searchResult.getSearchString.toString)
    data.put("searchUrl", searchResult.getSearchUrl.toString)
    data.put("sessionId", searchResult.getSessionId.toString)
    data.put("resultsStartAt", searchResult.getResultsStartAt: java.lang.Long)
    data.put("resultsEndAt", searchResult.getResultsEndAt: java.lang.Long)

    // These puts come after the fixed fields, so an "others" key such as "searchName" overwrites
    // the fixed value.
    for (pair <- searchResult.getOthers.getGroup.asScala) {
      data.put(pair.getKey.toString, pair.getValue.toString)
    }

    // Empty lists are left out, so callers see no "messages" or "queryResults" key at all.
    if (!searchResult.getMessages.isEmpty) {
      data.put("messages", avroArrayToMap(searchResult.getMessages))
    }

    if (!searchResult.getQueryResults.isEmpty) {
      data.put("queryResults", avroArrayToMap(searchResult.getQueryResults))
    }

    data.toMap[String, Any]
  }

  /**
   * Keeps names distinct when several results arrive within the same second.
   */
  private val counter = new AtomicInteger(0)

  def createFileName(searchResult: SearchResult): String = {
    val sourceId = searchResult.getBladeId
    // A new formatter on each call, so concurrent callers never share one SimpleDateFormat.
    val timeFormatter = new SimpleDateFormat("MM-dd-HH-mm-ss")
    val time = timeFormatter.format(new Date(now))

    s"${new SourceId(sourceId)}-$time-${counter.getAndIncrement}.txt"
  }
}
