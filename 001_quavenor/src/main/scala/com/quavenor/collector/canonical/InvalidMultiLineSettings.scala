package com.quavenor.collector.canonical

/**
 * Indicates that the combination of 'multiline processing regex' and 'is multiline processing' settings are invalid
 */
case class InvalidMultiLineSettings(multiLineProcessing: Boolean,
                                    multiLineBoundaryRegex: Option[String]) extends CollectorStoreValidationFailure
