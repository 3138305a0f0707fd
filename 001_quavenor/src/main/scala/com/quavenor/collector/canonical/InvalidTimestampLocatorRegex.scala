/*
 * Keeps the reason from RegexValidationResult together with the exact regex string that was
 * rejected.
 */
package com.quavenor.collector.canonical

import com.quavenor.util.collector.StringValidators.RegexValidationResult

case class InvalidTimestampLocatorRegex(reason: RegexValidationResult, badRegex: String) extends CollectorStoreValidationFailure
