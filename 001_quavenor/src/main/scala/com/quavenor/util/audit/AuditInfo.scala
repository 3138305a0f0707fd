/*
 * Carries the identifiers tied to one audited input and estimates its size.
 */
package com.quavenor.util.audit

import com.quavenor.util.types.CustomerId
import com.quavenor.interchange.types.{CollectorId, SourceId}

case class AuditInfo(customerId: CustomerId,
                     collectorId: CollectorId,
                     sourceId: SourceId,
                     actualInputId: String,
                     sourceType: Option[String] = None) {

  /**
   * A null actualInputId adds nothing, and each present string adds 36 plus two per character, so
   * "abc" with no sourceType gives 32 + 42 = 74.
   */
  def size =
    32 + // fixed base overhead
    Option(actualInputId).map(s => 36 + 2 * s.length).getOrElse(0) +
    sourceType.map(s => 36 + 2 * s.length).getOrElse(0)
}
