package com.quavenor.collector.canonical

/**
 * Indicates that a key provided to a Source was invalid
 */
object InvalidKeyParameters extends CollectorStoreValidationFailure
