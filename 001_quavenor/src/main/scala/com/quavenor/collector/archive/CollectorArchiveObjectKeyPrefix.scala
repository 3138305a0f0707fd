/*
 * Parses object store keys of the form dt=.../hour=.../minute=.../deployment
 * path/collector/source/... into typed prefixes, and renders them back as time-bucketed strings.
 * The companion's apply chooses V1 or V2 by checking whether "v2/" sits just before the last "dt".
 * It then splits the key from the last "dt=" onward and parses the time parts in UTC. Both case
 * classes base equality, hashing and toString on a formatted time string rather than on the raw
 * Instant, so V1 keys compare by hour and V2 keys by 5-minute slot.
 */
package com.quavenor.collector.archive

import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.{Instant, LocalDateTime, ZoneId}
import java.util.{Date, TimeZone}

import com.quavenor.interchange.types.{CollectorId, SourceId}
import com.quavenor.util.log.Logging
import org.apache.commons.lang3.StringUtils

/**
 * Object store key format:
 * <code>dt=yyyyMMdd/hour=HH/minute=00/<deployment name>/<collector ID>/<source ID>/...</code>
 */
sealed trait CollectorArchiveObjectKeyPrefix {
  val instant: Instant
  val deploymentName: String
  val collectorId: CollectorId
  val sourceId: SourceId
}

object CollectorArchiveObjectKeyPrefix extends Logging {

  private val DateFormat = "yyyyMMdd"
  private val HourFormat = "HH"
  private val MinFormat = "mm"
  private[archive] val Delimiter = '/'

  val DatePrefix = "dt="
  val HourPrefix = "hour="
  val MinPrefix = "minute="
  val DateFormatWithPrefix = s"'$DatePrefix'$DateFormat"
  val HourFormatWithPrefix = s"'$HourPrefix'$HourFormat"
  val MinFormatWithPrefix = s"'$MinPrefix'$MinFormat"

  val TimeZoneCode = "UTC"
  val InputVersionV1 = 1
  val InputVersionV2 = 2
  /**
   * Quoted parts are literal text, and the minute field is the fixed literal "minute=00". V1 keys
   * therefore carry only hour precision, and parsing accepts only minute=00.
   */
  private val TimeFormat = s"$DateFormatWithPrefix$Delimiter$HourFormatWithPrefix$Delimiter'minute'=00$Delimiter"

  private val TimeFormatV2 = s"$DateFormatWithPrefix$Delimiter$HourFormatWithPrefix$Delimiter$MinFormatWithPrefix$Delimiter"

  private[archive] val TimeFormatter = DateTimeFormatter.ofPattern(TimeFormat)
  private[archive] val TimeFormatterV2 = DateTimeFormatter.ofPattern(TimeFormatV2)

  /**
   * Returns None both when the token count doesn't match and when the time parts fail to parse;
   * only the first case is logged.
   */
  def apply(objectKeyStr: String, versionV2: Boolean = false): Option[CollectorArchiveObjectKeyPrefix] = {
    val version = getArchiveInputVersion(objectKeyStr)
    // Starting at the last "dt=" drops any folder path before it. StringUtils.split also drops
    // empty tokens, so doubled or leading slashes don't shift token positions.
    val items = StringUtils.split(objectKeyStr.substring(math.max(0, objectKeyStr.lastIndexOf(DatePrefix))), Delimiter).toList
    if (version == InputVersionV1) {
      items match {
        // Needs at least seven tokens: three time tokens, then the deployment name, then collector
        // ID, source ID and two trailing tokens that are ignored. The deployment name is every
        // token between the time tokens and the last four, joined back with slashes, and may be
        // empty.
        case (date +: hour +: minute +: depName) :+ collectorId :+ sourceId :+ _ :+ _ =>
          try {
            // validate time string
            val dateObj = getDateObj(date, hour, minute, versionV2 = false)
            Some(CollectorArchiveObjectKeyPrefixV1(dateObj.toInstant, depName.mkString(Delimiter.toString), CollectorId(collectorId), SourceId(sourceId)))
          } catch {
            case _: Exception =>
              None
          }
        case _ =>
          info(s"Failed to parse archive object with key $objectKeyStr")
          None
      }
    }
    else {
      // V2 file
      items match {
        // V2 keys have one trailing token instead of two, so six tokens are enough here.
        case (date +: hour +: minute +: depName) :+ collectorId :+ sourceId :+ _ =>
          try {
            val dateObj = getDateObj(date, hour, minute, versionV2 = true)
            Some(CollectorArchiveObjectKeyPrefixV2(dateObj.toInstant, depName.mkString(Delimiter.toString), CollectorId(collectorId), SourceId(sourceId)))
          } catch {
            case _: Exception =>
              None
          }
        case _ =>
          info(s"Failed to parse archive object with key $objectKeyStr")
          None
      }
    }
  }

  /**
   * Rebuilds "dt=.../hour=.../minute=.../" with the trailing delimiter the pattern expects and
   * parses it in UTC. A mismatch throws ParseException, which apply turns into None.
   */
  def getDateObj(date: String, hour: String, minute: String, versionV2: Boolean): Date = {
    val format = if (versionV2) new java.text.SimpleDateFormat(TimeFormatV2) else new java.text.SimpleDateFormat(TimeFormat)
    format.setTimeZone(TimeZone.getTimeZone(TimeZoneCode))
    format.parse(s"$date$Delimiter$hour$Delimiter$minute$Delimiter")
  }

  def getArchiveInputVersion(fileName: String): Int = {
    val v2Index = fileName.lastIndexOf("v2")
    val dtIndex = fileName.lastIndexOf("dt")
    // "v2/" is three characters, so a difference of 3 means the last "v2" sits directly before the
    // last "dt", as in ".../v2/dt=...". A "v2" anywhere else in the key leaves it V1.
    if (v2Index != -1 && (dtIndex - v2Index) == 3) {
      InputVersionV2
    }
    else {
      InputVersionV1
    }
  }

}

case class CollectorArchiveObjectKeyPrefixV2(override val instant: Instant, override val deploymentName: String,
                                             override val collectorId: CollectorId, override val sourceId: SourceId) extends CollectorArchiveObjectKeyPrefix {
  /**
   * Computed once at construction; equals, hashCode and toString all read it, which keeps them
   * consistent with each other.
   */
  private val formattedTime: String = getV2FormattedTime(instant)

  /**
   * Instants in the same 5-minute UTC slot compare equal; for example, 05:36 and 05:39 both give
   * minute=35.
   */
  override def equals(obj: Any): Boolean = {
    obj match {
      case otherKey: CollectorArchiveObjectKeyPrefixV2 =>
        otherKey.formattedTime == formattedTime &&
          otherKey.deploymentName == deploymentName &&
          otherKey.collectorId == collectorId &&
          otherKey.sourceId == sourceId
      case _ => false
    }
  }

  override def hashCode(): Int = {
    41 * (41 * (41 * formattedTime.hashCode + deploymentName.hashCode) + collectorId.hashCode) + sourceId.hashCode
  }

  /**
   * formattedTime already ends with the delimiter, so the deployment name follows it directly.
   */
  override def toString: String = {
    s"$formattedTime$deploymentName${CollectorArchiveObjectKeyPrefix.Delimiter}$collectorId${CollectorArchiveObjectKeyPrefix.Delimiter}$sourceId"
  }

  // Rounds the time down to the start of its 5-minute interval
  def getV2FormattedTime(instant: Instant): String = {
    val originalFormattedTime = LocalDateTime.ofInstant(instant, ZoneId.of(CollectorArchiveObjectKeyPrefix.TimeZoneCode))
    // Example: 05:37 UTC truncates to 05:00, then integer division 37 / 5 = 7 adds 35 minutes,
    // giving hour=05/minute=35/.
    val originalTimeToNearestHour = originalFormattedTime.truncatedTo(ChronoUnit.HOURS)
    // The original timestamp is already in UTC time, so the minute portion represents the minute of that hour in UTC time
    val originalTimeToNearest5Min = originalTimeToNearestHour.plusMinutes(5 * (originalFormattedTime.getMinute / 5))
    originalTimeToNearest5Min.format(CollectorArchiveObjectKeyPrefix.TimeFormatterV2)
  }
}

case class CollectorArchiveObjectKeyPrefixV1(override val instant: Instant, override val deploymentName: String,
                                             override val collectorId: CollectorId, override val sourceId: SourceId) extends CollectorArchiveObjectKeyPrefix {
  /**
   * Always prints minute=00, so instants within one UTC hour yield the same string and compare
   * equal.
   */
  private val formattedTime: String = {
    LocalDateTime.ofInstant(instant, ZoneId.of(CollectorArchiveObjectKeyPrefix.TimeZoneCode)).format(
      CollectorArchiveObjectKeyPrefix.TimeFormatter)
  }

  override def equals(obj: Any): Boolean = {
    obj match {
      case otherKey: CollectorArchiveObjectKeyPrefixV1 =>
        otherKey.formattedTime == formattedTime &&
          otherKey.deploymentName == deploymentName &&
          otherKey.collectorId == collectorId &&
          otherKey.sourceId == sourceId
      case _ => false
    }
  }

  override def hashCode(): Int = {
    41 * (41 * (41 * formattedTime.hashCode + deploymentName.hashCode) + collectorId.hashCode) + sourceId.hashCode
  }

  override def toString: String = {
    // Ends with an extra "v1" segment, unlike the V2 form.
    s"$formattedTime$deploymentName${CollectorArchiveObjectKeyPrefix.Delimiter}$collectorId${CollectorArchiveObjectKeyPrefix.Delimiter}$sourceId${CollectorArchiveObjectKeyPrefix.Delimiter}v1"
  }
}
