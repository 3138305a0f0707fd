/*
 * Rules that a message passes through; each returns the message, possibly rewritten, or None to
 * drop it. Masking rules replace the text of every capture group with a fixed mask, a run of '#'
 * of the same length, or a hex digest. Include rules keep a message only when its whole text
 * matches one of their patterns or the list is empty, and exclude rules drop a message whose whole
 * text matches their pattern. Each rule reads the message text through the Filterable type class,
 * and the masking rule writes the result back through it.
 */
package com.quavenor.collector.blade

import java.security.MessageDigest
import java.util.regex.Pattern

import com.quavenor.collector.canonical.{HashAlgorithmEnum, Source}
import com.quavenor.collector.canonical.HashAlgorithmEnum.HashAlgorithm
import org.apache.commons.codec.binary.Hex

trait ProcessingRule {
  def applyRule[T: Filterable](msg: T, context: Option[MessageFilterContext[T]] = None): Option[T]
}

abstract class MaskingRuleBase(regex: String,
                               maskType: MaskType.MaskType,
                               maskString: Option[String] = None,
                               hashAlgorithm: Option[HashAlgorithmEnum.HashAlgorithm] = None)
  extends ProcessingRule {
  val pattern = regex.r
  protected val DEFAULT_MASK_CHAR = '#'
  protected val ENCODING = "UTF-8"

  // A mask string is accepted only with MaskType.mask, so a hash rule given one fails at
  // construction.
  if (maskType != MaskType.mask && maskString.isDefined) {
    throw new IllegalArgumentException("Can't provide mask when maskType is not 1")
  }

  protected def maskMessageSegment(segment: String) = {
    maskType match {
      case MaskType.mask =>
        maskString match {
          case Some(s) => s
          // With no mask string, the segment "1234" becomes "####".
          case None => "".padTo(segment.length, DEFAULT_MASK_CHAR)
        }

      case MaskType.hash =>
        // The algorithm name comes from toString and falls back to Source.DefaultHashAlgorithm; a
        // name MessageDigest does not know makes getInstance throw.
        val md = MessageDigest.getInstance(hashAlgorithm.getOrElse(Source.DefaultHashAlgorithm).toString)
        val digest = md.digest(segment.getBytes(ENCODING))
        new String(Hex.encodeHex(digest))
    }
  }
}

case class JavaMaskingRule(regex: String,
                           maskType: MaskType.MaskType,
                           maskString: Option[String] = None,
                           hashAlgorithm: Option[HashAlgorithm] = None)
  extends MaskingRuleBase(regex, maskType, maskString, hashAlgorithm) {
  def applyRule[T: Filterable](msg: T, context: Option[MessageFilterContext[T]] = None): Option[T] = {
    val filterable = implicitly[Filterable[T]]
    val messageString = filterable.asFilterableString(msg).string
    var nextIndex = 0
    val sb = new StringBuilder(messageString.length)

    // For regex "card=(\d+)" on "card=1234 ok", "card=" is copied, the group becomes "####" and
    // nextIndex becomes 9; the tail " ok" is added below.
    for (m <- pattern.findAllIn(messageString).matchData) {
      var i = 1
      while (i <= m.groupCount) {
        sb.append(messageString.substring(nextIndex, m.start(i)))
        sb.append(maskMessageSegment(m.group(i)))
        nextIndex = m.end(i)
        i += 1
      }
    }

    if (nextIndex == 0) {
      Some(msg) // There were no matches for this pattern. This check works for both empty groups and no of groups > 1.
    } else {
      Some(filterable.fromFilterableString(FilterableString(sb.append(messageString.substring(nextIndex)).toString), msg))
    }
  }
}

trait ProcessingRuleCount {
  var index: Int
  var useCounter: Int
}

abstract class IncludeRuleBase(rules: List[String])
  extends ProcessingRule with ProcessingRuleCount {

  var index = 0
  var useCounter = 0

  /**
   * Compiled on first use, so a malformed pattern throws on the first applyRule rather than at
   * construction.
   */
  lazy val patterns = rules.map(Pattern.compile)

  def toSingleRegexIncludeFilters = this :: Nil
}

case class JavaIncludeRule(rules: List[String]) extends IncludeRuleBase(rules) {
  def applyRule[T: Filterable](msg: T, context: Option[MessageFilterContext[T]] = None): Option[T] = {
    val filterable = implicitly[Filterable[T]]
    val messageString = filterable.asFilterableString(msg).string

    // An empty list lets every message through.
    if (rules.isEmpty) {
      return Some[T](msg)
    }

    for (pattern <- patterns) {
      // matches() needs the whole text to match, so "error" does not keep "an error occurred".
      if (pattern.matcher(messageString).matches()) {
        return Some[T](msg)
      }
    }

    None
  }
}

abstract class ExcludeRuleBase(rule: String)
  extends ProcessingRule with ProcessingRuleCount {

  var index = 0
  var useCounter = 0

  /**
   * Compiled at construction, so a malformed rule fails when the rule is built.
   */
  val pattern = Pattern.compile(rule)
}

case class JavaExcludeRule(rule: String)
  extends ExcludeRuleBase(rule) {
  def applyRule[T: Filterable](msg: T, context: Option[MessageFilterContext[T]] = None): Option[T] = {
    val filterable = implicitly[Filterable[T]]
    val messageString = filterable.asFilterableString(msg).string
    if (pattern.matcher(messageString).matches()) {
      return None
    }

    Some[T](msg)
  }
}
