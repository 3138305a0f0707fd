/*
 * Compiles a path expression into one regex. Tokens from the config become their regex fragments,
 * and every other character is quoted literally. matches then requires the whole object name to
 * fit.
 */
package com.quavenor.collector.blade

import java.util.regex.Pattern

class RegexPathExpressionMatcher(pathExpression: String, config: RegexConfig, isCaseInsensitive: Boolean = false) extends PathMatcher(pathExpression) {

  private val configMap = config.regexMappings
  private val sortedKeysByLength = configMap.keySet.toSeq.sortWith(_.length > _.length)

  private val regexpStr = parse(pathExpression.trim).mkString("")

  private val regexp = Pattern.compile(regexpStr,
    if (isCaseInsensitive) Pattern.CASE_INSENSITIVE else 0)

  private val WildcardChar = "*"

  /**
   * The literal text before the first "*", or the whole untrimmed expression if it has none.
   */
  val prefix = (if (pathExpression.contains(WildcardChar)) pathExpression.substring(0, pathExpression.indexOf(WildcardChar)) else pathExpression)

  private def parse(path: String): List[String] = sortedKeysByLength.find(key => path.startsWith(key)) match {
    case Some(key) =>
      configMap.get(key).head :: parse(path.substring(key.length))
    case None if (path.nonEmpty) => {
      val firstCharString = path.charAt(0).toString
      Pattern.quote(firstCharString) :: parse(path.substring(1))
    }
    case _ => Nil
  }

  override def matches(objectName: String): Boolean = {
    regexp.matcher(objectName).matches()
  }
}
