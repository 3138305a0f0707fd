/*
 * Carries the rejected thread count unchanged, as an Int, for reporting.
 */
package com.quavenor.collector.canonical

case class InvalidMaxThreadCount(badCount: Int) extends CollectorStoreValidationFailure
