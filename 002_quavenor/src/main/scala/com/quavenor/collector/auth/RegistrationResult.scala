/*
 * Outcome of one registration attempt, with a success flag and a message. The collector id, the
 * customer id and the service's error triple stay at their defaults unless they are known.
 */
package com.quavenor.collector.auth

import com.quavenor.collector.canonical.Collector.{UndefinedCollectorId, UndefinedCustomerId}
import com.quavenor.interchange.collector.registration.CollectorErrorTriple
import com.quavenor.interchange.types.CollectorId
import com.quavenor.util.types.CustomerId

case class RegistrationResult(
  success: Boolean,
  message: String,
  collectorId: CollectorId = UndefinedCollectorId,
  customerId: CustomerId = UndefinedCustomerId,
  returnedError: Option[CollectorErrorTriple] = None
)
