package com.quavenor.collector.canonical.fields

/**
 * Construction never checks range, so Port(-1) exists; isValid reports it.
 */
final case class Port(val port: Int) extends AnyVal {
  override def toString = port.toString

  /**
   * Verifies whether this is a valid port number. Port values can range from 0 to 65535.
   *
   * @return       true if port is a valid port number, false otherwise
   */
  def isValid: Boolean = 0 <= port && port <= 65535
}
