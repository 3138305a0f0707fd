/*
 * Writes a map from schema type to source schemas as one JSON object that repeats the schema-type
 * key once for each schema, and reads it back by grouping fields by name.
 */
package com.quavenor.collector.canonical.json

import com.quavenor.collector.canonical.json.JsonSourceSchemaMapSerializer.ValidatedSourceSchemaMap
import com.quavenor.collector.canonical.CollectorStoreValidationFailure
import com.quavenor.schema.SourceSchema
import com.quavenor.util.validation.{Success, ValidationNel}
import org.json4s.JsonAST.JObject
import org.json4s._
import org.json4s.native.Serialization

class JsonSourceSchemaMapSerializer {

  private implicit val formats = Serialization.formats(NoTypeHints)

  def serialize(sourceSchemaMap: Map[String, List[SourceSchema]]): JObject = {
    val jsonList: List[(String, JObject)] = sourceSchemaMap.toList.flatMap { case (schemaType, schemas) =>
      schemas.map(Extraction.decompose(_).asInstanceOf[JObject]).map(schema => schemaType -> schema)
    }
    JObject(jsonList)
  }

  def deserialize(json: JObject): ValidatedSourceSchemaMap = {
    // Grouping restores one list per key, in field order. For example, fields a->s1, a->s2, b->s3
    // give Map(a -> List(s1, s2), b -> List(s3)). A type with an empty list writes no field, so it
    // is absent after reading.
    Success(json.obj.groupBy(_._1).map { case (schemaType, schemaList) =>
      schemaType -> schemaList.map { case (_, schemaJValue) =>
        schemaJValue.asInstanceOf[JObject].extract[SourceSchema]
      }
    })
  }
}

object JsonSourceSchemaMapSerializer {
  type ValidatedSourceSchemaMap = ValidationNel[CollectorStoreValidationFailure, Map[String, List[SourceSchema]]]
}
