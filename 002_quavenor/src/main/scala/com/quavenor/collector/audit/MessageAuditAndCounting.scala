/*
 * Immutable value pairing a UUID-to-Long count map with a list of control UUIDs.
 */
package com.quavenor.collector.audit

import java.util.UUID

case class MessageAuditAndCounting(messageCounting: Map[UUID, Long], controlIds: List[UUID])
