/*
 * Abstract test of whether a given path expression string matches.
 */
package com.quavenor.collector.blade

abstract class PathMatcher(pathExpression: String) {
  def matches(pathExpression: String): Boolean
}
