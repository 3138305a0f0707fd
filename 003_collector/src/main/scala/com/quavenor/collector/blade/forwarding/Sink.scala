/*
 * Defines the destinations that forwarded events can be sent to: a sealed Sink family keyed by a
 * Long id, with syslog, debug, discard, REST and archive variants. REST sinks share credential
 * fields and keep the password out of toString. Archive sinks expose the first locator of a
 * third-party reference, and the S3 variant splits that locator's path into bucket, path and
 * versioning flag when it is built. ForwardingRule turns a JSON string into a ForwardFilter.
 */
package com.quavenor.collector.blade.forwarding

import com.quavenor.collector.canonical.fields.NetworkProtocol.NetworkProtocol
import com.quavenor.collector.canonical.thirdparty.{ThirdPartyRef, ThirdPartyLocator}
import com.quavenor.collector.canonical.ForwardFilter

sealed trait Sink {
  def id: Long
}

case class SyslogSink(
  id: Long,
  name: String,
  protocol: NetworkProtocol,
  host: String,
  port: Int,
  token: Option[String]
  ) extends Sink

case class DebugSink(id: Long, name: String) extends Sink

/**
 * The id defaults to 0, so this sink can be built with no arguments.
 */
case class DevNullSink(id: Long = 0) extends Sink

trait RestSink extends Sink {
  val id: Long
  val name: String
  val domain: String
  val objectId: String
  val username: String
  val password: String
}

// The password is left out of the string form
case class HcpSink(
  id: Long,
  name: String,
  domain: String,
  objectId: String,
  username: String,
  password: String
  ) extends RestSink {
  override def toString = s"HcpSink($id,$name,$domain,$objectId,$username)"
}

case class GenericRestSink(
  id: Long,
  name: String,
  domain: String,
  objectId: String,
  username: String,
  password: String
  ) extends RestSink {
  override def toString = s"GenericRestSink($id,$name,$domain,$objectId,$username)"
}

// Archive sinks
trait ArchiveSink extends Sink {
  val locator: ThirdPartyLocator
}

case class GenericArchiveSink(
  id: Long,
  name: String,
  thirdPartyRef: ThirdPartyRef
  ) extends ArchiveSink {
  /**
   * head throws if resources is empty, so building the sink fails instead of leaving it with no
   * locator.
   */
  override val locator: ThirdPartyLocator = thirdPartyRef.resources.head
}

case class S3ArchiveSink(
  genericArchiveSink: GenericArchiveSink
  ) extends ArchiveSink {
  import com.quavenor.collector.canonical.thirdparty.S3BucketPathExpression

  override def id: Long = genericArchiveSink.id
  override val locator: ThirdPartyLocator = genericArchiveSink.locator
  val pathExpression = locator.path
  val authentication = locator.authentication

  // Only S3 bucket path expressions are accepted here
  val (bucketName: String, path: String, useVersionedApi: Option[Boolean]) = pathExpression match {
    case S3BucketPathExpression(_bucketName, _pathExpression, _, _useVersionedApi) =>
      (_bucketName, _pathExpression, _useVersionedApi)
    case _ => throw new RuntimeException("Got an invalid path type")
  }

  override def toString = {
    s"S3ArchiveSink(id=${genericArchiveSink.id}, bucketName=$bucketName, path=$path, " +
      s"useVersionedApi=${useVersionedApi.getOrElse(true)})"
  }

}

object ForwardingRule {
  def apply(ruleString: String): ForwardFilter = {
    import org.json4s.native.Serialization.read
    implicit val formats = org.json4s.DefaultFormats

    // With DefaultFormats, JSON that is malformed or lacks required ForwardFilter fields makes
    // read throw instead of returning a partial filter.
    read[ForwardFilter](ruleString)
  }
}
