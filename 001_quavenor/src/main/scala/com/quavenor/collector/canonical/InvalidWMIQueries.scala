/*
 * Carries the list of rejected WMI query strings, which may hold more than one.
 */
package com.quavenor.collector.canonical

case class InvalidWMIQueries(badQuery: List[String]) extends CollectorStoreValidationFailure
