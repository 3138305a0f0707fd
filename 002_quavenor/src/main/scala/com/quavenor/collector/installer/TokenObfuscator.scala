package com.quavenor.collector.installer

import org.apache.commons.codec.binary.Base64

/**
  * The service responsible for obfuscating and unobfuscating registration info.
  *
  * This does not provide any true security; it only ensures that the token and
  * access URL are not stored in plaintext.
  */
object TokenObfuscator {
  private val TokenLength = 32

  val encoder = new Base64(Integer.MAX_VALUE, "".getBytes) // maximal line length and no separator = do not chunk

  private def toBase64(string: String): String = new String(encoder.encode(string.getBytes()))

  private def fromBase64(string: String): String = new String(encoder.decode(string))

  def obfuscate(token: String, url: String): String = {
    require(token.length == TokenLength, s"Token must be length $TokenLength, but was ${token.length}")
    toBase64(token + url)
  }

  def unobfuscate(encodedTokenAndUrl: String): (String, String) = {
    val tokenAndUrl = fromBase64(encodedTokenAndUrl)
    (tokenAndUrl.substring(0, TokenLength), tokenAndUrl.substring(TokenLength))
  }
}
