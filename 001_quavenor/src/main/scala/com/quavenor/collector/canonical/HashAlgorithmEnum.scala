/*
 * Lists hash algorithms whose value names are their standard digest names.
 */
package com.quavenor.collector.canonical

object HashAlgorithmEnum extends Enumeration {
  type HashAlgorithm = HashAlgorithmEnum.Value

  val md5 = Value("MD5")
  val sha256 = Value("SHA-256")
}
