/*
 * Converts a `RegistrationResult` to pretty-printed JSON and back using json4s `DefaultFormats`;
 * `deserialize` throws if the text does not parse or does not fit the type.
 */
package com.quavenor.collector.auth

import org.json4s.native.JsonMethods._
import org.json4s.{DefaultFormats, Extraction}

class RegistrationResultSerializer {
  implicit val formats = DefaultFormats

  def serialize(registrationResult: RegistrationResult): String = {
    pretty(render(Extraction.decompose(registrationResult)))
  }

  def deserialize(registrationResultString: String): RegistrationResult = {
    Extraction.extract[RegistrationResult](parse(registrationResultString))
  }
}
