/*
 * Models per-source filter rules (include, exclude, hash, mask, forward) as a sealed hierarchy
 * sharing name and regex checks. validate checks the name length and checks the regex through
 * StringValidators; hash and mask filters pass an expected-groups flag. Subclasses add their own
 * checks and then call super.validate, joining results with +++. validateHashAndMaskRegexp is a
 * separate, stricter check that Source runs for hash and mask filters of universal sources.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.ValidationDSL._
import com.quavenor.util.collector.StringValidators
import com.quavenor.util.collector.StringValidators.{InvalidHashOrMaskRegex, InvalidWholeLineMatch, ValidRegex}
import com.quavenor.util.validation.{Failure, Success, ValidationNel}

object Filter {
  val MaxFilterNameLength = 32

  /**
   * Matched by substring, so a longer pattern such as "x^(.*)$" also counts as a whole-line match.
   */
  val WholeLineExpressions = List("^(.*?)$", "^(.*)$", "^(.*?)", "(.*?)$")
}

sealed abstract class Filter() {
  def name: String
  def regexp: String

  import Filter.MaxFilterNameLength

  private def validateRegexp: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    val result = StringValidators.validateRegex(regexp, expectedGroupsInRegexp)
    result.isSuccess.orElse(InvalidFilterRegex(result,regexp))
  }

  /**
   * None is passed to StringValidators.validateRegex as the expected-groups argument; HashFilter
   * and MaskFilter override it with Some(true).
   */
  protected def expectedGroupsInRegexp: Option[Boolean] = None

  /**
   * The name must be strictly shorter than 32 characters, so a 32-character name fails with
   * FilterNameTooLong; the regex check still runs alongside.
   */
  def validate: ValidationNel[CollectorStoreValidationFailure, Unit] = (
    (name.length < MaxFilterNameLength).orElse(FilterNameTooLong)
      +++ validateRegexp
    )

  def validateHashAndMaskRegexp: ValidationNel[CollectorStoreValidationFailure, Unit] = {
    val result =
      // A leading or trailing ".*" is rejected first. For "abc.*", lastIndexOf gives 3, which
      // equals 5 - 2, so it fails. The whole-line test is only reached when neither end has ".*".
      if(regexp.indexOf(".*") == 0 || (regexp.length > 2 && regexp.lastIndexOf(".*") == regexp.length -2))  InvalidHashOrMaskRegex
      else if(hasWholeLineRegexpMatch) InvalidWholeLineMatch
      else  ValidRegex
    result.isSuccess.orElse(InvalidFilterRegex(result,regexp))
  }

  private def hasWholeLineRegexpMatch: Boolean = Filter.WholeLineExpressions exists regexp.contains

}

case class HashFilter(name: String, regexp: String) extends Filter {

  override def expectedGroupsInRegexp: Option[Boolean] = {
    Some(true)
  }
}

case class MaskFilter(name: String, regexp: String, mask: String) extends Filter {
  override def expectedGroupsInRegexp: Option[Boolean] = Some(true)

  /**
   * The mask text may not contain a colon; this check is joined with the inherited name and regex
   * checks.
   */
  override def validate: ValidationNel[CollectorStoreValidationFailure, Unit] = (
    (!mask.contains(":")).orElse(InvalidMaskString)
      +++ super.validate
    )
}

case class ForwardFilter(
  name: String,
  regexp: String,
  sinkId: Long,
  transparentForwarding: Option[Boolean] = None,
  parameters: Option[Map[String, Any]] = None
) extends Filter {

  /**
   * The filter name may not contain a colon, and the failure is reported as InvalidSinkName; the
   * parameter and base checks are joined to it.
   */
  override def validate: ValidationNel[CollectorStoreValidationFailure, Unit] = {

    ((!name.contains(":")).orElse(InvalidSinkName)
      +++ isParametersValid
      +++ super.validate
    )

  }

  /**
   * Only an s3Prefix entry is inspected, and a missing map or other keys pass. A non-String value
   * fails, as does a string that does not match s3PrefixRegex.
   */
  private def isParametersValid: ValidationNel[CollectorStoreValidationFailure, Unit] = parameters match {
    case Some(params) if params.contains(ForwardFilter.ParametersKey.S3Prefix) =>
      params(ForwardFilter.ParametersKey.S3Prefix) match {
        case s3Prefix: String =>
          if (ForwardFilter.s3PrefixRegex.pattern.matcher(s3Prefix).matches()) Success(())
          else Failure(List(InvalidS3PrefixExpression()))
        case _ =>
          Failure(List(InvalidS3PrefixExpression()))
      }
    case _ => Success(())
  }
}

object ForwardFilter {
  /**
   * Matches 1 to 63 letters, digits or !_.*'()/- not starting with a slash, then a trailing slash:
   * "logs/app/" matches, while "logs" and "/logs/" do not.
   */
  private[canonical] val s3PrefixRegex =
    """^(?!/)([0-9a-zA-Z\Q!_.*'()/-\E]{1,63})/$""".r

  object ParametersKey {
    val S3Prefix = "s3Prefix"
  }
}

case class IncludeFilter(name: String, regexp: String) extends Filter

case class ExcludeFilter(name: String, regexp: String) extends Filter
