package com.quavenor.collector.canonical

/**
 * Indicates that a password provided to a Source was invalid
 */
object InvalidPasswordParameters extends CollectorStoreValidationFailure
