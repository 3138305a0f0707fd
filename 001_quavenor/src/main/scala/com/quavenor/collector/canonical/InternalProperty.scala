package com.quavenor.collector.canonical

import com.quavenor.util.macros._

/**
 * Indicates that the user posted a property that was being managed internally to the collector
 * @param propertyName The property name that the user put
 */
case class InternalProperty(propertyName: SourcePropertyName) extends CollectorStoreValidationFailure
