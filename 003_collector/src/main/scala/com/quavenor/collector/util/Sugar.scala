package com.quavenor.collector.util

object Sugar {
  /**
    * Trim the string in an option and convert blank strings to None.
    */
  def ignoreEmptyStringOption(strOpt: Option[String]): Option[String] = {
    strOpt match {
      case Some(v) =>
        val trimed = v.trim
        if (trimed.isEmpty) None
        else Some(trimed)
      case _ => None
    }
  }

  /**
    * Wrap a side-effecting block to ignore any exception.
    */
  def ignoreException(f: => Unit): Unit = {
    try {
      f
    } catch {
      // Only Exception subclasses are swallowed; Errors still propagate.
      case _: Exception =>
    }
  }

  /**
    * Trim a single leading "/" from a string.
    */
  def trimLeadingSlash(str: String): String = {
    // Only one slash is removed, so "//a" becomes "/a".
    if (str.startsWith("/")) str.substring(1) else str
  }
}
