/*
 * Records filter and forward times plus forwarded message and byte counts.
 */
package com.quavenor.collector.input

case class FilterStats(filterTimeMs: Long,
                       messagesForwarded: Long,
                       bytesForwarded: Long,
                       forwardTimeMs: Long)
