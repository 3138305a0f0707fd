package com.quavenor.collector.canonical

/**
 * Indicates that a Source didn't have a type associated with it
 */
case object EmptySourceType extends CollectorStoreValidationFailure
