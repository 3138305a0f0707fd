/*
 * Models a hosted universal source and the rules for its schema reference. A UniversalSource holds
 * a credential key, a schema reference, a config string and internal task and health fields, and
 * builds its URL token from its id and credential key. SourceSchemaRef.validate checks a requested
 * reference against the earlier one, if there is one, and can hand back a normalized reference.
 * Health states are CollectionHealthState values, whose error fields can take the
 * CollectionErrorType codes.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.util.CollectorPasswordUtils
import com.quavenor.util.validation._

import scala.annotation.meta.field

@ForCollector(collectorClass = classOf[HostedCollector])
case class UniversalSource(override val base: SourceBaseProperties,
                           @(Internal @field) credentialKey: String = CollectorPasswordUtils.generateCredentialKey(),
                           schemaRef: SourceSchemaRef,
                           config: String,
                           @(Internal @field) taskArn: Option[String] = None,
                           @(Internal @field) healthState: CollectionHealthState = CollectionHealthStates.Pending,
                           @(Internal @field) passwordFields: List[String] = Nil) extends Source(base) {

  /**
   * Leaves base, schemaRef and config null, while the other fields take their defaults, including
   * a newly generated credential key.
   */
  def this() = this(base = null, schemaRef = null, config = null)

  @Excluded
  override def sendingHeartbeats = false

  /**
   * The token comes from id and credentialKey together, so giving the source a new key also
   * changes its token.
   */
  def urlToken = HttpSource.getUrlToken(id, credentialKey)

  def state = healthState

}

case class SourceSchemaRef(`type`: String, version: String)

object SourceSchemaRef {
  val Latest = "latest"

  def validate(schemaRef: SourceSchemaRef,
               oldSchemaRefOpt: Option[SourceSchemaRef] = None): ValidationNel[CollectorStoreValidationFailure, SourceSchemaRef] = {
    // Both checks always run, and their results are joined with +++.
    validateType(schemaRef, oldSchemaRefOpt) +++ validateVersion(schemaRef, oldSchemaRefOpt)
  }

  // The schema type may not change once a source exists.
  private def validateType(schemaRef: SourceSchemaRef, oldSchemaRefOpt: Option[SourceSchemaRef]): ValidationNel[CollectorStoreValidationFailure, SourceSchemaRef] = {
    oldSchemaRefOpt match {
      case Some(oldSchemaRef) =>
        if (schemaRef.`type` != oldSchemaRef.`type`) Failure(InvalidSchemaRefException(schemaRef) :: Nil)
        else Success(schemaRef)
      case None => Success(schemaRef)
    }
  }

  // A missing version keeps the old one (or "latest" for a new source); only "latest" is accepted otherwise.
  private def validateVersion(schemaRef: SourceSchemaRef, oldSchemaRefOpt: Option[SourceSchemaRef]): ValidationNel[CollectorStoreValidationFailure, SourceSchemaRef] = {
    schemaRef.version match {
      case null =>
        oldSchemaRefOpt match {
          // For example, a new source sent with version null is stored as "latest", while an
          // update keeps the stored version.
          case None => Success(SourceSchemaRef(schemaRef.`type`, SourceSchemaRef.Latest))
          case Some(oldSchemaRef) => Success(SourceSchemaRef(schemaRef.`type`, oldSchemaRef.version))
        }
      // Matching ignores case, so "LATEST" passes and is rewritten to "latest", while a value such
      // as "2" fails.
      case version if version.equalsIgnoreCase(SourceSchemaRef.Latest) =>
        Success(SourceSchemaRef(schemaRef.`type`, SourceSchemaRef.Latest))
      case _ =>
        Failure(InvalidSchemaRefException(schemaRef) :: Nil)
    }
  }
}

case class CollectionHealthState(state: String,
                                 errorType: Option[String] = None,
                                 errorCode: Option[Int] = None,
                                 errorInfo: Option[String] = None)

object CollectionHealthStates extends Enumeration {
  /**
   * Each predefined state sets only its name and leaves errorType, errorCode and errorInfo as
   * None.
   */
  val Pending: CollectionHealthState = CollectionHealthState("Pending")
  val Started: CollectionHealthState = CollectionHealthState("Started")
  val Initialized: CollectionHealthState = CollectionHealthState("Initialized")
  val Authenticated: CollectionHealthState = CollectionHealthState("Authenticated")
  val Collecting: CollectionHealthState = CollectionHealthState("Collecting")
  val Error: CollectionHealthState = CollectionHealthState("Error")
  val Stopping: CollectionHealthState = CollectionHealthState("Stopping")
  val Upgrading: CollectionHealthState = CollectionHealthState("Upgrading")
  val Paused: CollectionHealthState = CollectionHealthState("Paused")
  val Pausing: CollectionHealthState = CollectionHealthState("Pausing")
  val Warning: CollectionHealthState = CollectionHealthState("Warning")
}

object CollectionErrorType {
  val FirstPartyGeneric: String = "FIRST-PARTY-GENERIC"
  val ThirdPartyConfig: String = "THIRD-PARTY-CONFIG"
  val ThirdPartyGeneric: String = "THIRD-PARTY-GENERIC"
}

case class UniversalSourceVersionInfo(latestSourceSchemaRefOpt: Option[SourceSchemaRef] = None,
                                      isUniversalSourceUpgrade: Boolean,
                                      isUniversalSourceUpdateOpt: Option[Boolean] = None)
