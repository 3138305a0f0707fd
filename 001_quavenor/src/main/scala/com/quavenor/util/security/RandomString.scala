package com.quavenor.util.security

import java.security.SecureRandom

/** Random letters and digits from a secure source, e.g. for keys and ids. */
object RandomString {
  private val Chars = (('a' to 'z') ++ ('A' to 'Z') ++ ('0' to '9')).toArray
  private val random = new SecureRandom()

  def apply(length: Int): String = {
    val chars = new Array[Char](length)
    for (i <- 0 until length) chars(i) = Chars(random.nextInt(Chars.length))
    new String(chars)
  }
}
