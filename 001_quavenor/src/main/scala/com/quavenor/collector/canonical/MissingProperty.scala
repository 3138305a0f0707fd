package com.quavenor.collector.canonical

import com.quavenor.util.macros._

/**
 * Indicates that a field was missing its value
 *
 * @param propertyName The internal name of the field missing its value
 */
case class MissingProperty(propertyName: SourcePropertyName) extends CollectorStoreValidationFailure
