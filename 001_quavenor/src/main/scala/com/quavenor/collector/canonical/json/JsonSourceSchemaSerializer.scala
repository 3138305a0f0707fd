/*
 * Converts a single SourceSchema to and from a JSON object through json4s Extraction, with
 * SourceSchemaIdSerializer added to the formats. deserialize always wraps its result in Success,
 * and extraction errors are thrown rather than returned as failures.
 */
package com.quavenor.collector.canonical.json

import com.quavenor.collector.canonical.CollectorStoreValidationFailure
import com.quavenor.collector.canonical.json.JsonSourceSchemaSerializer.ValidatedSourceSchema
import com.quavenor.schema.SourceSchema
import com.quavenor.util.validation.{Success, ValidationNel}
import org.json4s.JsonAST.JObject
import org.json4s._
import org.json4s.native.Serialization

class JsonSourceSchemaSerializer {

  private implicit val formats = Serialization.formats(NoTypeHints) + new SourceSchemaIdSerializer()

  def serialize(sourceSchema: SourceSchema): JObject = {
    Extraction.decompose(sourceSchema).asInstanceOf[JObject]
  }

  def deserialize(json: JObject): ValidatedSourceSchema = {
    Success(Extraction.extract[SourceSchema](json))
  }
}

object JsonSourceSchemaSerializer {
  type ValidatedSourceSchema = ValidationNel[CollectorStoreValidationFailure, SourceSchema]
}
