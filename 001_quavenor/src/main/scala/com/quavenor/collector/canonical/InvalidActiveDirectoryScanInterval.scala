package com.quavenor.collector.canonical

/**
  * Indicates that the active directory scan interval provided was invalid
  */
case class InvalidActiveDirectoryScanInterval(badInterval: Long) extends CollectorStoreValidationFailure
