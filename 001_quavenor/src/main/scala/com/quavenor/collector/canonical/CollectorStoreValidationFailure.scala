package com.quavenor.collector.canonical

/**
 * The result of a failed validation attempt
 */
trait CollectorStoreValidationFailure
