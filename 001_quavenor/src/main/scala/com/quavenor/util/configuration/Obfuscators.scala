package com.quavenor.util.configuration

import java.nio.charset.StandardCharsets.UTF_8
import java.security.{MessageDigest, SecureRandom}
import java.util.Base64

/**
 * Reversible obfuscation (not encryption) of stored credentials and source tokens: the text's UTF-8 bytes
 * are XORed with a SHA-256 key stream of a fixed key and a salt, and written as Base64 with the salt first.
 * With no salt the same input always gives the same output.
 */
abstract class Obfuscator(key: String, saltLength: Int) {
  private val random = new SecureRandom()

  def obfuscate(text: String): String = {
    val salt = new Array[Byte](saltLength)
    random.nextBytes(salt)
    Base64.getEncoder.encodeToString(salt ++ xor(salt, text.getBytes(UTF_8)))
  }

  /** Throws IllegalArgumentException for text that is not Base64 or too short. */
  def unobfuscate(text: String): String = {
    val bytes = Base64.getDecoder.decode(text.trim)
    require(bytes.length >= saltLength, "obfuscated text too short")
    val (salt, data) = bytes.splitAt(saltLength)
    new String(xor(salt, data), UTF_8)
  }

  private def xor(salt: Array[Byte], data: Array[Byte]): Array[Byte] = {
    val stream = Iterator.from(0).flatMap { block =>
      val digest = MessageDigest.getInstance("SHA-256")
      digest.update(key.getBytes(UTF_8))
      digest.update(salt)
      digest.digest(BigInt(block).toByteArray)
    }
    data.map(b => (b ^ stream.next()).toByte)
  }
}

object StableObfuscator extends Obfuscator("quavenor-stable-token", 0)

object SimpleObfuscator extends Obfuscator("quavenor-local-credentials", 4)

object SimpleObfuscatorWithSalt extends Obfuscator("quavenor-local-credentials-salted", 16)
