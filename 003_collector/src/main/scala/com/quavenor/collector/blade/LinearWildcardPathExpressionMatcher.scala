/*
 * Matches a path against a wildcard expression one segment at a time. Both are split on the quoted
 * separator, and each expression segment is tested by a cached regex matcher. "**" skips
 * directories by aligning the remaining segments with the end of the path.
 */
package com.quavenor.collector.blade

import java.io.File
import java.util.regex.Pattern

class LinearWildcardPathExpressionMatcher(pathExpression: String,
                                          pathSeparator: String = File.separator,
                                          isCaseInsensitive: Boolean = false)
  extends PathMatcher(pathExpression) {

  private val DirectoryRecursiveExp: String = "**"

  private val wildCardStr = pathExpression.trim

  private val subPartMatchers = collection.mutable.HashMap[String, PathMatcher]()

  val pathSeparatorPattern = Pattern.quote(pathSeparator)

  def matches(path: String):Boolean = {
    matches(wildCardStr.split(pathSeparatorPattern).toList, path.split(pathSeparatorPattern).toList)
  }

  private def matches(pathExpressionParts: List[String], pathParts: List[String]): Boolean = {
    pathExpressionParts match {
      // "**" spans any number of directories: align the remaining parts from the end
      case DirectoryRecursiveExp :: tail => matches(tail, pathParts.takeRight(tail.size))
      case head :: tail =>
        if (pathParts.nonEmpty && subPartMatch(head, pathParts.head)) matches(tail, pathParts.tail) else false
      case Nil => pathParts.isEmpty
    }
  }

  private def subPartMatch(regex: String, part: String): Boolean = {
    // The cache is keyed by segment text, so a repeated segment is compiled only once.
    val pathMatcher = subPartMatchers.getOrElseUpdate(regex, new RegexPathExpressionMatcher(regex, DefaultRegexConfigs.genericRegexConfig, isCaseInsensitive))
    pathMatcher.matches(part)
  }
}
