/*
 * Converts between UTF-8 byte arrays and json4s values: toJson accepts only bytes that hold a
 * top-level object, and fromJson renders pretty output unless compact output is asked for.
 */
package com.quavenor.collector.canonical.json

import org.json4s.JsonAST.JObject
import org.json4s.JValue
import org.json4s.native.JsonMethods._

object JsonToByteArrayConverter {

  val encoding = "UTF-8"

  def toJson(bytes: Array[Byte]): JObject =
    parse(new String(bytes, encoding)) match {
      case obj: JObject => obj
      // Arrays, strings and other non-object JSON values are rejected here, not returned.
      case _ => throw new WrapperParseException("Byte array did not parse into an object")
    }

  def fromJson(value: JValue, compactOutput: Boolean = false): Array[Byte] = {
    if (compactOutput) {
      compact(render(value)).getBytes(encoding)
    } else {
      pretty(render(value)).getBytes(encoding)
    }
  }
}

class WrapperParseException(message: String) extends Exception(message)
