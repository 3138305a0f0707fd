/*
 * A plain object with no fields, so it compares by identity only.
 */
package com.quavenor.collector.canonical

object SourceVersionMismatch extends CollectorStoreValidationFailure
