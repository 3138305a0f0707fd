package com.quavenor.collector.canonical

/**
 * Indicates that the 'message per request' and 'is multiline processing' settings conflict
 */
case class ConflictingMultiLineAndMessagePerRequestSettings(multiLineProcessing: Boolean,
                                                            messagePerRequest: Boolean) extends CollectorStoreValidationFailure
