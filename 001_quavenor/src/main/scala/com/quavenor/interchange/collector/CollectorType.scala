/*
 * Two enumerations with explicit ids 1 and 2; the subtype one also parses names
 * case-insensitively.
 */
package com.quavenor.interchange.collector

object CollectorType extends Enumeration {
  type CollectorType = Value
  val Installable = Value(1)
  val Hosted = Value(2)
}

object CollectorSubtype extends Enumeration {
  type CollectorSubtype = Value

  val Installed = Value(1)
  val OTC = Value(2)

  /**
   * Lowercases before matching, so "OTC" and "otc" both give OTC; any other name throws
   * IllegalStateException.
   */
  def withCaseInsensitiveName(name: String) = name.toLowerCase() match {
    case "installed" => Installed
    case "otc" => OTC
    case _ => throw new IllegalStateException(s"Invalid value of collector subtype: $name.")
  }
}
