/*
 * Holds mutable archive flush intervals and a file-size limit, read through getters so that
 * reassigned values are seen.
 */
package com.quavenor.collector.blade.forwarding.archive

import com.quavenor.collector.CollectorProperties
import com.quavenor.util.io.SizeConstants._
import com.quavenor.util.time.TimeConstants._

object ArchiveProperties {
  /**
   * Kept as vars, so a reassignment changes what the getters return from then on.
   */
  var TimeToFlushToDisk = 5.minutesAsMs
  var TimeToFlushToCloudOld = 1.hoursAsMs
  var MaxFileLengthInBytes = 1.MB

  def getTimeToFlushToDisk() = TimeToFlushToDisk
  // With 5-minute ingestion enabled the configured cloud flush interval is ignored
  def getTimeToFlushToCloud() = {
    // The flag is read on every call, so switching it changes the interval at the next call.
    if (CollectorProperties.Archive5minIngestion.get()) {
      5.minutesAsMs
    } else {
      TimeToFlushToCloudOld
    }
  }
  def getMaxFileLengthInBytes() = MaxFileLengthInBytes
}
