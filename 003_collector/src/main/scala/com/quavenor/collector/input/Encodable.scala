/*
 * Types whose toString text is used elsewhere to size forwarded messages.
 */
package com.quavenor.collector.input

trait Encodable {
  def toString(): String
}
