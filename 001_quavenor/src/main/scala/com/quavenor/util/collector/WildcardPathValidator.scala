package com.quavenor.util.collector

// Checks a file path expression of a file source: an absolute path ("/var/log/*.log", "C:\logs\**\app*.log",
// "\\host\share\*.log") that ends in a file name part, where "*" matches within a name and "**" stands alone
// for any depth of directories. Throws IllegalArgumentException for an expression the scanner cannot use.
object WildcardPathValidator {
  private val Root = """^(/|\\\\|[A-Za-z]:[\\/])""".r

  /** allowEmpty: an empty entry (as a comma-separated blacklist can hold) passes. */
  def validatePathExpression(pathExpression: String, allowEmpty: Boolean = false): Unit = {
    def fail(why: String) = throw new IllegalArgumentException(s"Invalid path expression '$pathExpression': $why")
    if (pathExpression == null) fail("missing")
    val path = pathExpression.trim
    if (path.isEmpty) { if (allowEmpty) return else fail("empty") }
    val root = Root.findPrefixOf(path).getOrElse(fail("not an absolute path"))
    val parts = path.substring(root.length).split("""[\\/]""", -1)
    if (parts.last.isEmpty) fail("no file name part")
    if (parts.exists(p => p.contains("**") && p != "**")) fail("\"**\" must be a whole path part")
  }
}
