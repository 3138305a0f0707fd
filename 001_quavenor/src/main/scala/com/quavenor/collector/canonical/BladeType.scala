package com.quavenor.collector.canonical

object BladeType extends Enumeration {
  type BladeType = Value
  val LOG, METRIC, TRACE = Value

  /**
   * Maps a content type to its blade type; metric types are checked first,
   * then trace types, then log types.
   *
   * @param contentType type of source
   */
  def getBladeTypeOpt(contentType: String): Option[BladeType] = {
    // Otlp is in both the metric and log sets, so it gets METRIC. Rum and Universal are in none
    // and give None.
    if (ContentTypeLookup.isMetrics(contentType)) Some(METRIC)
    else if (ContentTypeLookup.isTrace(contentType)) Some(TRACE)
    else if (ContentTypeLookup.isLogs(contentType)) Some(LOG)
    else None
  }
}
