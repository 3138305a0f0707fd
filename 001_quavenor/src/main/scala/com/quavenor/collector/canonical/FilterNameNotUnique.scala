/*
 * A plain object rather than a case object, so its toString prints the class name and a hash.
 */
package com.quavenor.collector.canonical

object FilterNameNotUnique extends CollectorStoreValidationFailure
