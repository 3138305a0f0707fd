/*
 * Holds the two sync modes, UI and Json, with a name lookup that ignores case.
 */
package com.quavenor.interchange.collector

object SyncMode extends Enumeration {
  type SyncMode = Value
  val UI, Json = Value

  /**
   * For example "JSON" yields Json; any other text throws IllegalStateException.
   */
  def withCaseInsensitiveName(name: String): Value = {
    name.toLowerCase match {
      case "ui" => SyncMode.withName("UI")
      case "json" => SyncMode.withName("Json")
      case _ => throw new IllegalStateException("The value of sourceSyncMode has to be set as UI or Json")
    }
  }
}
