/*
 * Reads at most fpBytes bytes from a stream through an MD5 digest stream. It returns how many
 * bytes were actually read together with the hex MD5 of those bytes. The stream is closed whether
 * or not reading succeeds.
 */
package com.quavenor.collector.blade.wildcard

import java.io.InputStream
import java.security.{DigestInputStream, MessageDigest}

import com.quavenor.util.io.SumoIOUtils
import org.apache.commons.codec.binary.Hex

case class ByteCountAndFingerprint(byteCount: Int, fingerprint: String)
object FileFingerprint {
  def apply(inputStream: InputStream, fpBytes: Int): ByteCountAndFingerprint = {
    val md5 = MessageDigest.getInstance("MD5")

    val in = new DigestInputStream(inputStream, md5)

    var bytesRead = 0
    var reachEnd = false

    val bytes = new Array[Byte](fpBytes)

    try {
      // Read up to fpBytes bytes; the digest stream hashes them as they pass
      while (!reachEnd && bytesRead < fpBytes) {
        // Asks only for the bytes still missing, so with fpBytes 100 a first read of 60 is
        // followed by a request for 40.
        val len = in.read(bytes, 0, fpBytes - bytesRead)

        if (len != -1) {
          bytesRead = bytesRead + len
        } else {
          reachEnd = true
        }
      }
      ByteCountAndFingerprint(bytesRead, new String(Hex.encodeHex(md5.digest)))
    } finally {
      SumoIOUtils.closeQuietly(in)
    }
  }
}
