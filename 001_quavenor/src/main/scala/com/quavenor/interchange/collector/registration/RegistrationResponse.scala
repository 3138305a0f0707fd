/*
 * Holds the records exchanged when a collector registers and initializes, plus an error triple and
 * an exception that carries it. @BeanProperty adds Java-style getters to each annotated field, and
 * setters on the var ones. The companion merges stored credentials with an init response into one
 * registration result.
 */
package com.quavenor.interchange.collector.registration

import java.util

import com.quavenor.collector.canonical.CollectorCredentials

import scala.beans.BeanProperty

/**
 * isError defaults to false, so callers must pass true to mark an entry as an error.
 */
case class ErrorOrWarn(@BeanProperty key: String, @BeanProperty message: String, isError: Boolean = false)

case class CollectorInitResponse(@BeanProperty var httpCode: Int, @BeanProperty var errors: util.Collection[ErrorOrWarn], @BeanProperty var warnings: util.Collection[ErrorOrWarn])

case class RegistrationResponse(@BeanProperty var credentialId: String, @BeanProperty var credentialKey: String, @BeanProperty var collectorId: Long, @BeanProperty var customerId: Long, @BeanProperty var httpCode: Int, @BeanProperty var errors: util.Collection[ErrorOrWarn], @BeanProperty var warnings: util.Collection[ErrorOrWarn])

case class OneTimeTokenResponse(@BeanProperty var token: String)

case class CollectorRedirection(@BeanProperty endpoints: util.Collection[String])

case class CollectorRedirectionScala(endpoints: Seq[String])

case class CollectorErrorTriple(
    @BeanProperty var httpCode: Int,
    @BeanProperty var errorKey: String,
    @BeanProperty var description: String) {
  /**
   * For description "Bad token" and key "E1", this yields "Bad token (error key: E1)".
   */
  def toErrorString: String = s"$description (error key: $errorKey)"
}

/**
 * The triple's formatted string becomes the exception message, while the full triple, including
 * httpCode, stays reachable through error.
 */
class CollectorErrorException(val error: CollectorErrorTriple) extends Exception(error.toErrorString)

object RegistrationResponse {

  def apply(credentials: CollectorCredentials, initResponse: CollectorInitResponse): RegistrationResponse =
    // Takes the four credential fields from credentials and the status, errors and warnings from
    // initResponse; the same collection instances are shared, not rebuilt.
    RegistrationResponse(credentials.credentialId, credentials.credentialKey, credentials.collectorId, credentials.customerId,
      initResponse.httpCode, initResponse.errors, initResponse.warnings)
}
