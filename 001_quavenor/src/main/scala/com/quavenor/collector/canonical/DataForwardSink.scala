/*
 * Models data-forwarding destinations as a DataForwardSink holding shared base properties, with
 * four case-class variants that add their own settings. Base fields are read through delegating
 * accessors. withBase swaps the base by case-class copy, and toString renders the sink as compact
 * JSON with passwords masked. Auxiliary constructors leave base null, so withBase must supply one
 * before any accessor is read.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.json.JsonDataForwardSinkSerializer
import com.quavenor.collector.canonical.thirdparty.ThirdPartyRef
import org.json4s.JsonAST.{JString, JField}
import com.quavenor.collector.canonical.util.CollectorPasswordUtils._
import com.quavenor.collector.canonical.DataForwardSink._
import com.quavenor.interchange.types._
import com.quavenor.util.types._
import org.json4s.native.JsonMethods._

import scala.annotation.meta.field

class DataForwardSink (val base: DataForwardSinkBaseProperties) extends AnyRef {
  def id = base.id
  def version = base.version
  def metadata = base.metadata
  def sinkName = base.sinkName
  def customerId = base.customerId

  /**
   * Matches on the runtime variant and returns a copy with only base replaced, leaving the
   * receiver unchanged; a plain DataForwardSink instance throws IllegalArgumentException.
   */
  def withBase(base: DataForwardSinkBaseProperties): DataForwardSink = (this: @unchecked) match {
    case syslog: SyslogDataForwardSink => syslog.copy(base = base)
    case restAPI: RestAPIDataForwardSink => restAPI.copy(base = base)
    case hitachi: HitachiDataForwardSink => hitachi.copy(base = base)
    case s3: ArchiveDataForwardSink => s3.copy(base = base)
    case s: DataForwardSink =>
      throw new IllegalArgumentException(s"Unexpected data forward sink type $s")
  }

  // Serializes to JSON with any "password" field masked
  override def toString() = {
    // transformField walks the whole serialized tree, so a password field at any depth is
    // replaced; only the JSON output is masked, not the object itself.
    val maskedDataForwardSink = new JsonDataForwardSinkSerializer().serialize(this)
      .transformField { case JField("password", _) => JField("password", JString(MaskedPassword)) }
    compact(render(maskedDataForwardSink))
  }
}

case class DataForwardSinkBaseProperties (
  id: DataForwardSinkId = UndefinedSinkId,
  version: Version = UndefinedVersion,
  metadata: Option[Metadata] = None,
  sinkName: String,
  customerId: CustomerId = UndefinedCustomerId
)

object DataForwardSink {
  /**
   * These -1 values are sentinels meaning not yet assigned; InitialVersion (0) is kept separate
   * from UndefinedVersion (-1).
   */
  val UndefinedSinkId = DataForwardSinkId(-1)
  val UndefinedCustomerId = CustomerId(-1)
  val UndefinedVersion = Version(-1)
  val InitialVersion = Version(0)
  val UndefinedUserId = UserId(-1)
}

case class SyslogDataForwardSink(
  override val base: DataForwardSinkBaseProperties,
  protocol: String,
  host: String,
  port: String,
  token: String
) extends DataForwardSink(base) {
  /**
   * Builds the sink with a null base, which withBase is expected to replace.
   */
  def this(protocol: String, host: String, port: String, token: String) =
    this(base=null, protocol, host, port, token)
}

case class RestAPIDataForwardSink(
  override val base: DataForwardSinkBaseProperties,
  username: String,
  @(Password @field) password: String,
  url: String,
  objectId: String // TODO: Shouldn't this ID be modeled in a more specific way?
) extends DataForwardSink(base) {
  def this(username: String, password: String, url: String, objectId: String) =
    this(base=null, username, password, url, objectId)
}

case class HitachiDataForwardSink(
  override val base: DataForwardSinkBaseProperties,
  username: String,
  @(Password @field) password: String,
  url: String,
  objectId: String // TODO: Shouldn't this ID be modeled in a more specific way?
) extends DataForwardSink(base) {
  def this(username: String, password: String, url: String, objectId: String) =
    this(base=null, username, password, url, objectId)
}

case class ArchiveDataForwardSink(
  override val base: DataForwardSinkBaseProperties,
  archiveRefType: ArchiveRefType.ArchiveRefType,
  archiveRefId: Long,
  thirdPartyRef: ThirdPartyRef
) extends DataForwardSink(base) {
  def this(archiveRefType: ArchiveRefType.ArchiveRefType, archiveRefId: Long) =
    // Defaults thirdPartyRef to an empty ThirdPartyRef().
    this(base=null, archiveRefType, archiveRefId, thirdPartyRef = ThirdPartyRef())
}

object ArchiveRefType extends Enumeration {
  type ArchiveRefType = Value

  /**
   * Explicit ids 0 and 1 keep each value's id fixed even if declaration order changes.
   */
  val Other = Value(0)
  val S3BucketDataForwarding = Value(1)
}
