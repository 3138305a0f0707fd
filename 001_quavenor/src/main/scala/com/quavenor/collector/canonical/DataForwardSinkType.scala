/*
 * Enumerates four data-forward sink kinds, and collects every kind except archive into one set for
 * checking duplicate sink names.
 */
package com.quavenor.collector.canonical

object DataForwardSinkType extends Enumeration {
  type DataForwardSinkType = Value

  val restAPI: Value = Value
  val syslog: Value = Value
  val hitachi: Value = Value
  val archive: Value = Value

  val duplicatedSinkNamesNotAllowedSet: Set[DataForwardSinkType.Value] = Set(syslog, hitachi, restAPI)
}
