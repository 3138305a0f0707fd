package com.quavenor.collector.canonical

import com.quavenor.util.macros._

/**
 * Indicates that the value provided to a field was of the wrong type
 *
 * @param propertyName The internal name of the field whose value was of the wrong type
 * @param expectedType The type that the value was expected to have been
 * @param actualType The type that the value was actually provided with
 */
case class InvalidValueType(propertyName: SourcePropertyName,
                            expectedType: Class[_],
                            actualType: Class[_]) extends CollectorStoreValidationFailure
