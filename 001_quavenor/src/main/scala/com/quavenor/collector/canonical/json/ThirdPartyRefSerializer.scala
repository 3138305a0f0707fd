/*
 * Holds one json4s Formats for third-party references and their parts: short type hints in the
 * "type" field for the classes listed in JsonSourceSerializer, plus ServiceTypeSerializer. Every
 * method here uses it implicitly, and JsonSourceSerializer relies on it when merging and reading
 * "thirdPartyRef".
 */
package com.quavenor.collector.canonical.json

import com.quavenor.collector.canonical.thirdparty._
import org.json4s.native.JsonMethods
import org.json4s.{DefaultFormats, Extraction, Formats, JObject, JValue, ShortTypeHints}

object ThirdPartyRefSerializer {

  /**
   * A listed class is hinted by its short name, so an S3BucketPathExpression is written with
   * "type":"S3BucketPathExpression".
   */
  implicit val thirdPartyRefFormats: Formats = new Formats {
    override val typeHints = ShortTypeHints(JsonSourceSerializer.ThirdPartyRefTypes, JsonSourceSerializer.MiscTypePropertyName)
    val dateFormat = DefaultFormats.lossless.dateFormat
  } + new ServiceTypeSerializer

  /**
   * Renders the JSON object as a single-line string.
   */
  def serializeToString(thirdPartyRef: ThirdPartyRef): String = JsonMethods.compact(JsonMethods.render(serialize(thirdPartyRef)))

  def serialize(thirdPartyRef: ThirdPartyRef) = Extraction.decompose(thirdPartyRef).asInstanceOf[JObject]

  def serialize(thirdPartyAuth: ThirdPartyAuth) = Extraction.decompose(thirdPartyAuth).asInstanceOf[JObject]

  def serialize(thirdPartyPath: ThirdPartyPath) = Extraction.decompose(thirdPartyPath).asInstanceOf[JObject]

  def serialize(tagFilters: TagFilters) = Extraction.decompose(tagFilters).asInstanceOf[JObject]

  /**
   * The concrete class of each hinted part is chosen from its "type" field while extracting.
   */
  def deserializeThirdPartyRef(thirdPartyRef: JValue) = Extraction.extract[ThirdPartyRef](thirdPartyRef)

  def deserializeThirdPartyAuth(thirdPartyAuth: JValue) = Extraction.extract[ThirdPartyAuth](thirdPartyAuth)

  def deserializeThirdPartyPath(thirdPartyPath: JValue) = Extraction.extract[ThirdPartyPath](thirdPartyPath)

  def deserializeTagFilters(tagFilters: JValue) = Extraction.extract[TagFilters](tagFilters)

}
