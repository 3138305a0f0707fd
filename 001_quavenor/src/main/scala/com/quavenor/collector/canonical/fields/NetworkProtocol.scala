/*
 * Protocol values named TCP and UDP, with automatic ids 0 and 1.
 */
package com.quavenor.collector.canonical.fields

object NetworkProtocol extends Enumeration {
  type NetworkProtocol = Value
  val Tcp = Value("TCP")
  val Udp = Value("UDP")
}
