/*
 * Turns one raw JSON string into a list of pretty-printed records tagged with an input position.
 * An object gives one record, an array one per element. Any other value, or a parse failure, logs
 * a warning and returns the input unchanged.
 */
package com.quavenor.collector.input.processor

import com.quavenor.util.pipeline.{Processor, Wire}
import com.quavenor.collector.input.{InputPosition, MessageWithPosition}
import java.util.UUID
import org.json4s.native.JsonMethods._
import com.quavenor.util.log.Logging
import scala.util.control.NonFatal

/**
 * Inspects the input JSON. If the JSON is an array, splits the array into separate JSON records.
 */
class JsonMessageSplitterProcessor extends Processor[MessageWithPosition[String], List[MessageWithPosition[String]]] with Logging {
  override def process(in: Wire[MessageWithPosition[String]], unsplitMessageWithPosition: MessageWithPosition[String],
                       outs: Seq[Wire[List[MessageWithPosition[String]]]]) {
    send(process(unsplitMessageWithPosition))
  }

  def process(unsplitMessageWithPosition: MessageWithPosition[String]): List[MessageWithPosition[String]] = {
    // The generated position is built only when the message has none.
    implicit val inputPosition = unsplitMessageWithPosition.position.getOrElse(newInputPosition)
    try {
      parse(unsplitMessageWithPosition.message) match {
        case jval @ org.json4s.JObject(json) => List(MessageWithPosition(pretty(render(jval)), Some(inputPosition)))

        // An empty array yields an empty list.
        case org.json4s.JArray(jsons) => jsons.zipWithIndex.map {
          // Elements differ only in position, set to their index: a three-element array gives 0, 1
          // and 2.
          case (json, index) => MessageWithPosition(pretty(render(json)), Some(inputPosition.copy(position = index.toString)))
        }

        // For example, a bare number lands here; the original message keeps its original, possibly
        // empty, position.
        case other => warn("Input string parsed to " + other.getClass.getSimpleName + " which is not expected.")
          List(unsplitMessageWithPosition)
      }
    } catch {
      // NonFatal lets fatal errors such as OutOfMemoryError propagate.
      case NonFatal(e) => warn(e, "Failed to parse input string as JSON")
        List(unsplitMessageWithPosition)
    }
  }

  private def newInputPosition: InputPosition = {
    val uuid = UUID.randomUUID()
    // The UUID serves as the string identifier and is also kept as the optional value; the second
    // field stays null.
    InputPosition(uuid.toString, null, Some(uuid))
  }
}
