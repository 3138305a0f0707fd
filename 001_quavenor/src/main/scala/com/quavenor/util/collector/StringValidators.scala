package com.quavenor.util.collector

import java.text.SimpleDateFormat
import java.util.regex.{Pattern, PatternSyntaxException}

/** Checks of user-given strings in source settings: regexes (filters, locators) and timestamp formats. */
object StringValidators {

  sealed abstract class RegexValidationResult(val isSuccess: Boolean)
  case object ValidRegex extends RegexValidationResult(true)
  /** Null or not a java.util.regex pattern. */
  case object InvalidRegex extends RegexValidationResult(false)
  /** Has capturing groups where none or some were expected. */
  case object MismatchingGroupCount extends RegexValidationResult(false)
  /** Hash and mask filters must not start or end with ".*". */
  case object InvalidHashOrMaskRegex extends RegexValidationResult(false)
  /** Hash and mask filters must not match whole lines. */
  case object InvalidWholeLineMatch extends RegexValidationResult(false)

  /**
   * expectGroups: None checks the syntax only; Some(true) also needs at least one capturing group,
   * Some(false) needs none.
   */
  def validateRegex(regex: String, expectGroups: Option[Boolean] = None): RegexValidationResult =
    try {
      val groups = Pattern.compile(regex).matcher("").groupCount()
      if (expectGroups.forall(_ == groups > 0)) ValidRegex else MismatchingGroupCount
    } catch {
      case _: PatternSyntaxException | _: NullPointerException => InvalidRegex
    }

  /** A non-blank SimpleDateFormat pattern, e.g. "yyyy-MM-dd HH:mm:ss". */
  def isValidTimestamp(format: String): Boolean =
    format != null && format.trim.nonEmpty &&
      (try { new SimpleDateFormat(format); true } catch { case _: IllegalArgumentException => false })
}
