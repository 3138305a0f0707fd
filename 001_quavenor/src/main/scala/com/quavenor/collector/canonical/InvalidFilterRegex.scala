package com.quavenor.collector.canonical

import com.quavenor.util.collector.StringValidators.RegexValidationResult

/**
 * Indicates that the regex provided for a filter was invalid in some fashion.
 */
case class InvalidFilterRegex(reason: RegexValidationResult, badRegex: String) extends CollectorStoreValidationFailure
