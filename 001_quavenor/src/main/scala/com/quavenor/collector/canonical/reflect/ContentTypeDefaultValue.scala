/*
 * Pairs a content type with a property name, and holds a default scan interval.
 */
package com.quavenor.collector.canonical.reflect

import com.quavenor.collector.canonical.ContentType
import com.quavenor.util.time.TimeConstants._

case class ContentTypeDefaultValue(contentType: ContentType, propertyName: String)

object ContentTypeDefaultValue {
  /**
   * Five minutes via minutesAsMs, already wrapped in Some as an optional value.
   */
  val SecurityLakeScanIntervalDefaultValue = Some(5.minutesAsMs)
}
