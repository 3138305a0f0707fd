/*
 * Lists the kinds of quota resource under fixed ids that are not contiguous, gives them
 * user-facing names and formats amounts for each kind. ResourcePrinter shows Inputs and Senders as
 * byte sizes and every other kind as a grouped count.
 */
package com.quavenor.interchange.collector.quota

import org.apache.commons.io.FileUtils

object ResourceType extends Enumeration {
  type ResourceType = Value

  val Inputs: ResourceType.Value = Value(1)

  val Senders: ResourceType.Value = Value(2)

  val MetricDatapointSenders: ResourceType.Value = Value(7)

  val SpanSenders: ResourceType.Value = Value(8)

  /**
   * ResourceType(x) throws NoSuchElementException for an id with no value, such as 3, so matching
   * an unknown id throws instead of failing to match.
   */
  def unapply(x: Int): Option[ResourceType] = Some(ResourceType(x))

  def toUserFacingName(resourceType: ResourceType): String = resourceType match {
    case Senders => "logs"
    case MetricDatapointSenders => "metrics"
    case SpanSenders => "traces"
    // Inputs has no special name, so it falls back to its lowercased value name, "inputs".
    case _ => resourceType.toString.toLowerCase
  }
}

object ResourcePrinter {
  import ResourceType._

  def toReadableString(number: Long, resourceType: ResourceType): String = resourceType match {
    case Inputs => FileUtils.byteCountToDisplaySize(number)
    case Senders => FileUtils.byteCountToDisplaySize(number)
    case MetricDatapointSenders => f"$number%,d datapoints"
    // SpanSenders lands here, so 1234567 prints as 1,234,567 with default-locale grouping and no
    // unit.
    case _ => f"$number%,d"
  }
}

object QuotaErrorType extends Enumeration {
  type QuotaErrorType = Value

  val ResourceUnavailable: QuotaErrorType.Value = Value(1)

  def unapply(x: Int): Option[QuotaErrorType] = Some(QuotaErrorType(x))
}
