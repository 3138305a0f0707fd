/*
 * Maps glob wildcards to regex: a single star stops at the path separator, while a double star
 * crosses it.
 */
package com.quavenor.collector.blade

import java.util.regex.Pattern

import scala.collection.immutable.HashMap

case class WildcardRegexConfig(pathSeparator: String) extends RegexConfig {

  /**
   * Quoted so a separator such as a dot matches literally inside the character class.
   */
  val quotedPathSeparator = Pattern.quote(pathSeparator)

  override def regexMappings =
    HashMap(
      "*" -> s"[^$quotedPathSeparator]*",
      "**" -> ".*",
      s"**$pathSeparator" -> ".*"
    )
}
