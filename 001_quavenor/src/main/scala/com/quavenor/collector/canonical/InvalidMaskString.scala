/*
 * A plain object, so equality is reference identity and toString shows a hash.
 */
package com.quavenor.collector.canonical

object InvalidMaskString extends CollectorStoreValidationFailure
