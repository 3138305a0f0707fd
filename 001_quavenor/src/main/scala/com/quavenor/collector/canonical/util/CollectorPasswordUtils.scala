/*
 * Masks non-empty passwords with a fixed placeholder, recognises that placeholder, and generates
 * random credential keys and upper-cased JVM ids.
 */
package com.quavenor.collector.canonical.util

import com.quavenor.util.security.RandomString

object CollectorPasswordUtils extends RichString {
  val MaskedPassword: String = "********"

  val CredentialKeyLength: Int = 64
  val JvmIdLength: Int = 20

  def maskPassword(password: String): String = {
    // Null or empty input is returned as is, not masked.
    password.filterEmpty.map(_ => MaskedPassword).getOrElse(password)
  }

  def isMasked(password: String): Boolean = MaskedPassword == password

  def generateCredentialKey(length: Int = CredentialKeyLength): String = RandomString(length)

  def generateJvmId(): String = RandomString(JvmIdLength).toUpperCase()

}
