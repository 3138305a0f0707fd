/*
 * A single shared instance with no fields, so callers match on identity.
 */
package com.quavenor.collector.canonical

object FilterNameTooLong extends CollectorStoreValidationFailure
