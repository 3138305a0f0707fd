/*
 * A field-less singleton, and every use refers to this one instance.
 */
package com.quavenor.collector.canonical

object InvalidSinkName extends CollectorStoreValidationFailure
