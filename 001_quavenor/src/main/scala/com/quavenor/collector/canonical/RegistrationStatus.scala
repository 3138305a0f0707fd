package com.quavenor.collector.canonical

/**
 * Denotes the canonical status of the collector's registration with the service.
 */
object RegistrationStatus extends Enumeration {
  /**
   * Active's name is "true", not "active", so withName and toString use "true" for this status.
   */
  val Active = Value("true")
  val Deactivated = Value("deactivated")
  val InvalidKey = Value("invalidKey")
  val None = Value("none")
  val ServerError = Value("serverError")
}
