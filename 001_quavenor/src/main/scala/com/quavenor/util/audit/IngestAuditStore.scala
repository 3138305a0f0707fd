package com.quavenor.util.audit

/**
 * Tracks ingest requests by key (an input's UUID) from the time they are sent until each of their consumers
 * has processed them. Info describes the request (e.g. AuditInfo).
 */
trait IngestAuditStore[Key, Info, Consumer] {
  /** Records the request as sent, waiting on the given consumers. */
  def recordSent(key: Key, info: Info, consumers: Set[Consumer]): Unit

  /** Records that one consumer has processed the request. */
  def recordProcessed(key: Key, consumer: Consumer): Unit

  /** The request failed before it was sent: the given consumers no longer wait on it. */
  def recordRollback(key: Key, consumers: Set[Consumer]): Unit
}

/** Counts the messages of each request that a consumer still has to process. */
trait MessageCountingAuditStore[Key, Info, Consumer] {
  /** Adds count messages for the consumer; returns the new total. */
  def addAndGetMessageCount(key: Key, consumer: Consumer, count: Long): Long

  /** Takes away count processed messages for the consumer; returns what is left. */
  def removeAndGetMessageCount(key: Key, consumer: Consumer, count: Long): Long
}
