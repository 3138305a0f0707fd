package com.quavenor.util.collector

/**
 * Checks the path of a single file tailed on a remote (SSH) host: an absolute Unix path of a file, with no
 * wildcards. Throws IllegalArgumentException otherwise.
 */
object RemotePathValidator {
  def validatePathExpression(path: String): Unit = {
    def fail(why: String) = throw new IllegalArgumentException(s"Invalid remote path '$path': $why")
    if (path == null || path.trim.isEmpty) fail("empty")
    if (!path.trim.startsWith("/")) fail("not an absolute path")
    if (path.trim.endsWith("/")) fail("no file name")
    if (path.exists(c => c == '*' || c == '?')) fail("wildcards are not allowed")
  }
}
