package com.quavenor.collector.canonical

/**
 * Indicates that the scan interval provided was invalid
 */
case class InvalidScanInterval(badInterval: Long) extends CollectorStoreValidationFailure
