/*
 * Pairs a timestamp format with an optional regex that locates the timestamp, and validates both,
 * joining the results with +++.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.ValidationDSL._
import com.quavenor.util.collector.StringValidators
import com.quavenor.util.collector.StringValidators._
import com.quavenor.util.validation.{Failure, Success, ValidationNel}

case class TimestampFormat(
                            format: String,
                            locator: Option[String]
                          ) {

  private def validateRegexp: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    // Without a locator there is nothing to check. A locator is checked expecting capture groups,
    // and only InvalidRegex and MismatchingGroupCount become failures.
    val result = locator.map(l => StringValidators.validateRegex(l, Some(true))).getOrElse(ValidRegex)
    result match {
      case InvalidRegex => Failure(List(InvalidTimestampLocatorRegex(result, locator.get)))
      case MismatchingGroupCount => Failure(List(InvalidTimestampLocatorRegexGroup(result, locator.get)))
      case _ => Success(())
    }
  }

  def validate: ValidationNel[CollectorStoreValidationFailure, Unit] = (
    (Option(format).nonEmpty && format.trim.nonEmpty && StringValidators.isValidTimestamp(format))
      .orElse(InvalidTimestampFormat(format))
      +++ validateRegexp
    )
}
