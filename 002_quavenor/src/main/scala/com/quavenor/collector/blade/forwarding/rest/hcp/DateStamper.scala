/*
 * Formats the current time from TimeSource as a string, using the given pattern or, when none is
 * given, the collector's configured date-stamper format.
 */
package com.quavenor.collector.blade.forwarding.rest.hcp

import java.text.SimpleDateFormat
import java.util.Date

import com.quavenor.collector.CollectorProperties
import com.quavenor.util.time.TimeSource

class DateStamper(formatOpt: Option[String] = None) extends TimeSource {

  val formatString: String = formatOpt.getOrElse(CollectorProperties.DateStamperFormat.get)

  val format = new SimpleDateFormat(formatString)

  def stamp(): String = format.format(new Date(now))

}
