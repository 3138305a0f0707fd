package com.quavenor.collector.canonical.json

import com.quavenor.collector.canonical.reflect.MissingBaseFieldsException
import org.json4s._

object JsonPropertiesSerializationHelper {

  def withJsonParsingException[T](f: => T): T = {
    try {
      f
    } catch {
      // This happens when mandatory fields that do not have a default are not found in the JSON document.
      case e: MappingException =>
        // This regular expression is fragile and depends on the MappingException message not changing.
        val error = """No usable value for (\w*)\n""".r
        // Only the first match is used; a MappingException without this text is rethrown
        // unchanged.
        error.findFirstIn(e.msg) match {
          case Some(error(fieldName)) =>
            throw new MissingBaseFieldsException(fieldName)
          case _ =>
            throw e
        }
    }
  }
}
