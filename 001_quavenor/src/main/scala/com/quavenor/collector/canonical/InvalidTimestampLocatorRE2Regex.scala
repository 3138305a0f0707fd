/*
 * Pairs the RegexValidationResult explaining the rejection with the regex text that failed.
 */
package com.quavenor.collector.canonical

import com.quavenor.util.collector.StringValidators.RegexValidationResult

case class InvalidTimestampLocatorRE2Regex(reason: RegexValidationResult, badRegex: String) extends CollectorStoreValidationFailure
