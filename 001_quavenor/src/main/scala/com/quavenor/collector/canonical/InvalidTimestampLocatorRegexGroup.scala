/*
 * Holds the regex that failed its group check, together with the validator's stated reason.
 */
package com.quavenor.collector.canonical

import com.quavenor.util.collector.StringValidators.RegexValidationResult

case class InvalidTimestampLocatorRegexGroup(reason: RegexValidationResult, badRegex: String) extends CollectorStoreValidationFailure
