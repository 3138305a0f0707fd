/*
 * Decides whether the trilead ssh2 client accepts an SSH server's host key by checking a
 * known-hosts file named in the collector properties.
 */
package com.quavenor.collector.input

import java.io.File

import com.quavenor.collector.CollectorProperties
import com.quavenor.util.log.Logging
import com.trilead.ssh2.{KnownHosts, ServerHostKeyVerifier}

class ServerHostKeyVerifierImpl extends ServerHostKeyVerifier with Logging {
  def verifyServerHostKey(hostname: String, port: Int, serverHostKeyAlgorithm: String, serverHostKey: Array[Byte]): Boolean = {
    // A result that is not a String, including null, skips the check and accepts every key.
    CollectorProperties.ServerHostKeyVerifierFile.get match {
      case filePath: String =>
        this.info("Verifying that server host key for host " + hostname + " is contained in " + filePath)
        val hostFile = new File(filePath)
        val knownHosts = new KnownHosts(hostFile)

        knownHosts.verifyHostkey(hostname, serverHostKeyAlgorithm, serverHostKey) match {
          case KnownHosts.HOSTKEY_IS_OK => true
          // A key missing from the file and a key that differs from the stored one are both
          // rejected, and any other result code throws.
          case KnownHosts.HOSTKEY_IS_NEW => false
          case KnownHosts.HOSTKEY_HAS_CHANGED => false
          case _ => throw new IllegalStateException("cannot verify server key")
        }
      case _ =>
        true
    }
  }
}
