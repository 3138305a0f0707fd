package com.quavenor.collector.blade.sigar

/**
 * One field of a metrics line: `name=value`, doubles with two decimals.
 */
trait SigarMetricFormatting {
  def formatMetricOutput(name: String, value: Any): String = value match {
    case d: Double => "%s=%.2f".formatLocal(java.util.Locale.ROOT, name, d)
    case other => s"$name=$other"
  }
}
