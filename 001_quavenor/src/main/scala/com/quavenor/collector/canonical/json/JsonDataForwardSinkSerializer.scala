/*
 * Converts data forward sinks to and from JSON objects, tagging each object with a
 * dataForwardSinkType string that selects the concrete sink class when it is read back. serialize
 * merges the base properties, the sink's own fields and that tag into one top-level object.
 * deserialize reads the base from that same top-level object, extracts the concrete sink, and then
 * replaces the sink's base with it. A missing mandatory field becomes a MissingBaseProperties
 * failure, while unknown tags and malformed archive fields are thrown.
 */
package com.quavenor.collector.canonical.json

import com.quavenor.collector.canonical._
import com.quavenor.collector.canonical.json.JsonDataForwardSinkSerializer.ValidatedSink
import com.quavenor.collector.canonical.json.JsonPropertiesSerializationHelper._
import com.quavenor.collector.canonical.reflect.MissingBaseFieldsException
import com.quavenor.util.validation.{Success, ValidationNel}
import org.json4s._
import org.json4s.native.Serialization

class JsonDataForwardSinkSerializer {

  val TypeField = "dataForwardSinkType"

  val SyslogType = "syslog"
  val RestAPIType = "restAPI"
  val HitachiType = "hitachi"
  val ArchiveType = "archive"

  /**
   * Every Extraction call in this class uses these formats, so sink ids go through
   * DataForwardSinkIdSerializer in both directions.
   */
  private implicit val formats = Serialization.formats(NoTypeHints) +
    new DataForwardSinkIdSerializer

  import org.json4s.JsonDSL._

  def deserializeBase(base: JObject): DataForwardSinkBaseProperties = {
    Extraction.extract[DataForwardSinkBaseProperties](base)
  }

  def serializeBase(base: DataForwardSinkBaseProperties): JObject = {
    Extraction.decompose(base).asInstanceOf[JObject]
  }

  /**
   * withJsonParsingException turns a json4s "No usable value for X" mapping error into
   * MissingBaseFieldsException. That exception is caught here and returned as a one-element
   * failure naming X; any other exception propagates to the caller.
   */
  private def withJsonParsingValidation(f: => ValidatedSink): ValidatedSink = {
    try {
      withJsonParsingException(f)
    } catch {
      case e: MissingBaseFieldsException =>
        ValidationNel.ValidateWrapper(MissingBaseProperties(e.fieldName)).failureNel
    }
  }

  def serialize(sink: DataForwardSink): JObject = {
    val sinkSpecific = Extraction.decompose(sink).asInstanceOf[JObject]
    val base = serializeBase(sink.base)

    val sinkType = sink match {
      case _: RestAPIDataForwardSink => RestAPIType
      case _: SyslogDataForwardSink => SyslogType
      case _: HitachiDataForwardSink => HitachiType
      case _: ArchiveDataForwardSink => ArchiveType
      case other => throw new IllegalArgumentException(
        "Unknown data forward sink type: " + other.getClass)
    }

    // Archive sinks are not decomposed as-is: the ref type is written as its numeric id, and the
    // base is also nested under a "base" key next to the third-party ref.
    val sinkSpecificWithThirdParty: JObject = sink match {
      case sink: ArchiveDataForwardSink => {
        val archiveRefType = "archiveRefType" -> Extraction.decompose(sink.archiveRefType.id).asInstanceOf[JInt]
        val archiveRefId = "archiveRefId" -> Extraction.decompose(sink.archiveRefId).asInstanceOf[JInt]
        val tpRef = JsonSourceSerializer.ThirdPartyTypeFieldName -> ThirdPartyRefSerializer.serialize(sink.thirdPartyRef)
        val bs = "base" -> base

        List[JObject](bs, archiveRefType, archiveRefId, tpRef).reduce(_ merge _)
      }
      case _ => sinkSpecific
    }

    // The tag is merged last, so it overrides any field with the same name, because json4s merge
    // keeps the right-hand scalar on a name clash.
    val typeJson = JObject(JField(TypeField, JString(sinkType)) :: Nil)

    (base merge sinkSpecificWithThirdParty merge typeJson)
  }

  def deserialize(json: JObject): ValidatedSink = withJsonParsingValidation {
    val base = deserializeBase(json)
    val sinkType = json \ TypeField
    sinkType match {
      case JString(typ) =>
        typ match {
          // The extracted sink's base is replaced with the one already read by deserializeBase.
          case RestAPIType => Success(Extraction.extract[RestAPIDataForwardSink](json).copy(base = base))
          case SyslogType => Success(Extraction.extract[SyslogDataForwardSink](json).copy(base = base))
          case HitachiType => Success(Extraction.extract[HitachiDataForwardSink](json).copy(base = base))
          case ArchiveType => {
            // The throwing default runs only when extraction fails, and a plain Exception like
            // this is not turned into a validation failure.
            val refType: Int = (json \ "archiveRefType").extractOrElse[Int]({
              throw new Exception("Unable to deserialize archiveRefType for ArchiveDataForwardSink")
            })

            val refId: Long = (json \ "archiveRefId").extractOrElse[Long]({
              throw new Exception("Unable to deserialize archiveRefId for ArchiveDataForwardSink")
            })

            val tpRef = json \ JsonSourceSerializer.ThirdPartyTypeFieldName match {
              case x: JObject => ThirdPartyRefSerializer.deserializeThirdPartyRef(x)
              case _ => throw new Exception("Unable to deserialize thirdPartyRef for ArchiveDataForwardSink")
            }
            Success(new ArchiveDataForwardSink(base, ArchiveRefType(refType), refId, tpRef))
          }
          case other => throw new IllegalArgumentException("Unknown data forward sink type: " + other)
        }
      case other => throw new IllegalArgumentException("Bad data forward sink type: " + other)
    }
  }

}

object JsonDataForwardSinkSerializer {
  /**
   * A result is either a non-empty list of CollectorStoreValidationFailure or a DataForwardSink.
   */
  type ValidatedSink = ValidationNel[CollectorStoreValidationFailure, DataForwardSink]
}
