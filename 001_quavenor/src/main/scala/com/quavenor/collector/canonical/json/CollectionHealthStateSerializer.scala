/*
 * Converts CollectionHealthState to and from JSON with json4s default formats: serializeToString
 * decomposes the state to a JObject and renders it compactly, and deserializeHealthState parses
 * the text and extracts the state back.
 */
package com.quavenor.collector.canonical.json

import com.quavenor.collector.canonical.CollectionHealthState
import org.json4s.JObject
import org.json4s.{DefaultFormats, Formats}
import org.json4s.native.JsonMethods._

object CollectionHealthStateSerializer {
  /**
   * Implicit so that decompose and extract below pick up these formats without passing them.
   */
  implicit val collectionHealthStateFormats: Formats = DefaultFormats
  import org.json4s.Extraction.{decompose, extract}

  def serializeToString(healthState: CollectionHealthState): String = compact(render(serialize(healthState)))
  def serialize(healthState: CollectionHealthState): JObject = decompose(healthState).asInstanceOf[JObject]
  def deserializeHealthState(healthState: String): CollectionHealthState = extract[CollectionHealthState](parse(healthState))
}
