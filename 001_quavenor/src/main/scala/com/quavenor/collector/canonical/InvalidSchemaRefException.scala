package com.quavenor.collector.canonical

/**
 * Indicates that a Source's schema reference is invalid.
 * @param schemaRef The SourceSchemaRef instance being rejected.
 */
case class InvalidSchemaRefException(schemaRef: SourceSchemaRef) extends CollectorStoreValidationFailure
