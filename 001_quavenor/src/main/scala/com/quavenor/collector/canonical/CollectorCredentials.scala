/*
 * Models collector credentials in plain and stored (hashed) form, plus key/message pairs grouped
 * into a response, with toString overrides that keep secret fields out of rendered text.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.Collector.{UndefinedCollectorId, UndefinedCustomerId}
import com.quavenor.interchange.types.CollectorId
import com.quavenor.util.types.CustomerId

/**
 * Only the id and key are required; collectorId and customerId fall back to the Undefined
 * placeholders from Collector.
 */
case class CollectorCredentials(credentialId: String, credentialKey: String, collectorId: CollectorId = UndefinedCollectorId, customerId: CustomerId = UndefinedCustomerId) {
  // Override toString explicitly to exclude credential key
  override def toString: String = {
    s"CollectorCredentials(credentialId = $credentialId, collectorId = $collectorId, customerId = $customerId)"
  }
}

case class KeyMessage(key: String, message: String) {
  override def toString: String = {
    // KeyMessage("a", "b") renders as "Key: a, Message: b".
    s"Key: $key, Message: $message"
  }
}

/**
 * Errors and warnings are separate lists under one HTTP status code.
 */
case class KeyMessageResponse(httpCode: Int, errors: List[KeyMessage], warnings: List[KeyMessage])

case class StoredCollectorCredentials(credentialId: String, credentialKeyHash: String, collectorId: CollectorId, createdAt: Long) {
  // Override toString explicitly to exclude credential key hash
  override def toString: String = {
    s"StoredCollectorCredentials(credentialId = $credentialId, collectorId = $collectorId, createdAt = $createdAt)"
  }
}
