package com.quavenor.budget

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.{Calendar, TimeZone}

import com.netflix.config.scala.{DynamicIntProperty, DynamicProperties}
import com.quavenor.budget.BudgetActionType.BudgetActionType
import com.quavenor.interchange.types.{BudgetId, CollectorId, SourceId}
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeConstants._
import com.quavenor.util.time.TimeSource
import com.quavenor.util.types.{BaseObjectGeneric, BaseObjectProperties, CustomerId, Metadata}

import scala.util.Random

object BudgetActionType extends Enumeration {
  type BudgetActionType = Value
  val DropAction = Value("drop_data")
  val AuditOnly = Value("audit_only")
}

object BudgetType extends Enumeration {
  type BudgetType = Value
  val DailyVolume = Value("dailyVolume")
  val MinuteVolume = Value("minuteVolume")
}

object BudgetActionTypeUserFacing {
  val StopCollecting = "stopCollecting"
  val KeepCollecting = "keepCollecting"
}

object BudgetUsageStatus extends Enumeration {
  type BudgetUsageStatus = Value
  val Normal = Value
  val Approaching = Value
  val Exceeded = Value
  val Unknown = Value
}

object BudgetHealthStatus extends Enumeration {
  type BudgetHealthStatus = Value
  val Red = Value
  val Green = Value
  val NoChange = Value
}


/**
  * A budget.
  *
  * @param base               The base object properties
  * @param customerId         The customer id that this budget is configured for.
  * @param fieldValue         The value which the _budget field will be set to (user controlled, dictates budget membership)
  * @param name               The name of this budget
  * @param capacity           The amount of data allocated to this budget per reset interval (see below).
  * @param lastResetTimestamp The last time that this budget was reset. We use this to derive in which window we are.
  * @param timezone           The timezone in which this budget's reset time is defined.
  * @param resetTime          The time at which this budget should be reset.
  * @param resetInterval      The interval of the reset.
  * @param action             The action to apply to data considered to be over budget.
  * @param description        A human-readable description of this budget
  * @param usage              How much of the budget has been used so far. A None value means that we do not know (yet).
  * @param usageStatus        Calculated from the budget's usage:capacity ratio and the audit threshold
  * @param auditThreshold     Percentage of usage/capacity to start rejecting ingest.
  *                           Only a very conservative value will always avoid over budget,
  *                           the disadvantage of such a value would lead to more rejected messages that need not be rejected.
  * @param scope              Query language scope under which all searches are performed,
  *                           for example _sourceCategory matches '*prod*'. Can be empty for simplicity, in that case,
  *                           the scope *should* be matching everything (although there can be exceptions e.g. system collector).
  */
case class Budget(base: BaseObjectProperties[BudgetId],
                  customerId: CustomerId,
                  fieldValue: Option[String] = None,
                  name: String,
                  capacity: Long,
                  lastResetTimestamp: Long = Budget.UndefinedLastResetTimestamp,
                  timezone: TimeZone = Budget.DefaultTimeZone,
                  resetTime: LocalTime = Budget.DefaultResetTime,
                  resetInterval: Long = Budget.DefaultResetInterval,
                  action: BudgetActionType = BudgetActionType.DropAction,
                  description: Option[String] = None,
                  usage: Option[Long] = None,
                  usageStatus: BudgetUsageStatus.BudgetUsageStatus = BudgetUsageStatus.Unknown,
                  numberOfCollectors: Option[Long] = None,
                  auditThreshold: Int = Budget.DefaultAuditThreshold.get,
                  scope: Option[String] = None,
                  budgetType: BudgetType.BudgetType = BudgetType.DailyVolume)
  extends BaseObjectGeneric[BudgetId] with Logging {
  def withId(id: BudgetId): Budget = this.copy(base = base.copy(id = Some(id)))

  def withMetadata(metadata: Option[Metadata]): Budget = this.copy(base = base.copy(metadata = metadata))

  /**
    * Returns the effective reset interval, accounting for daylight saving time. The most common example to never
    * use the resetInterval field (except for initialization) is a budget in a DST-observing time zone with 00:00 reset time.
    *
    * On the DST end, 00:00 (00:00 UTC-7) will be followed by another 00:00 (00:00 UTC-8) one hour later.
    * The effective reset interval in this case will be 25 hours rather than 24 hours.
    *
    * On the DST start, 00:00 (00:00 UTC-8) will be immediately followed by 01:00 (not a reset time), so the
    * effective reset window will be 23 hours rather than 24 hours.
    *
    * Note that if the regular reset interval and the effective reset interval are different, this, by itself,
    * should not be considered a bug. However, if they are different at a time that is *not* during the DST
    * transition, that is a symptom of reset logic (or reset interval update) not working properly.
    */
  def getEffectiveResetInterval: Long = {
    // lastResetTimestamp might be undefined when, for instance, we query the budget usage before the budget
    // had a chance to reset. This function is the last line of defense against having a negative reset interval.
    val lastResetTimestampSafe = if (lastResetTimestamp == Budget.UndefinedLastResetTimestamp) {
      // Uses the -1 sentinel replacement, so the window is measured from a real instant and never
      // from before the epoch.
      Budget.getLastResetBeforeNow(timezone, resetTime)
    } else {
      lastResetTimestamp
    }

    // Because the next reset is strictly after its input, a lastReset sitting exactly on a reset
    // instant gives the following reset, one full window later.
    val nextReset = Budget.getNextResetAfter(lastResetTimestampSafe, timezone, resetTime)
    // nextReset is cloned so that subtracting the day does not change it.
    val previousReset = nextReset.clone().asInstanceOf[Calendar]
    // One calendar day is subtracted, not 24 hours of milliseconds. On a DST-end day this gives a
    // diff of 90,000,000 ms (25 h) instead of 86,400,000 ms.
    previousReset.add(Calendar.DATE, -1)
    val diff = nextReset.getTimeInMillis - previousReset.getTimeInMillis

    if (diff != resetInterval) {
      debug(s"Budget $id has an effective reset interval of $diff ms")
    }

    diff
  }
}

object Budget extends TimeSource with DynamicProperties {
  /**
   * This is a sentinel for "never reset". It is compared by equality, so any other negative value
   * is treated as a real timestamp.
   */
  val UndefinedLastResetTimestamp: Long = -1

  /**
   * The default argument reads this property each time a Budget is built without an explicit
   * threshold. A changed value therefore affects only budgets created afterwards.
   */
  val DefaultAuditThreshold: DynamicIntProperty =
    dynamicIntProperty("cocoa.budget.audit.threshold.percent", 85)

  val DefaultTimeZone: TimeZone = TimeZone.getTimeZone("UTC")
  val DefaultResetTime: LocalTime = LocalTime.MIDNIGHT
  /**
   * This matches the effective interval only in zones without DST, such as the UTC default.
   */
  val DefaultResetInterval: Long = 24.hoursAsMs

  /**
   * HH is the 24-hour clock. The user-facing formatter drops seconds, so 07:30:15 is shown as
   * 07:30.
   */
  val LocalTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
  val LocalTimeFormatterUserFacing: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

  val DefaultBudgetType: BudgetType.BudgetType = BudgetType.DailyVolume

  /**
   * This is the number of minutes in a 24-hour day (24 × 60).
   */
  val MinuteToDailyBudgetMultiplier = 1440L

  def getLastResetBeforeNow(timezone: TimeZone, resetTime: LocalTime): Long = {
    // Subtracting one day from the strictly-later next reset gives a result of at most now. If now
    // is exactly a reset instant, the result equals now.
    val calendar = getNextResetAfter(now, timezone, resetTime)
    calendar.add(Calendar.DATE, -1)
    calendar.getTimeInMillis
  }

  def getNextReset(timezone: TimeZone, resetTime: LocalTime): Long =
    getNextResetAfter(now, timezone, resetTime).getTimeInMillis

  /**
    * Helper method encapsulating the logic of finding the next reset time after a given epoch time.
    *
    * It is safe against time zones with DST as long as the reset hour of day is not skipped.
    * We don't expect any setups where it will be skipped,
    * but note that on a DST switch day, it IS possible for one day to be shorter than the other (23 hrs instead of 24).
    */
  private def getNextResetAfter(someTimeMillis: Long, timezone: TimeZone, resetTime: LocalTime): Calendar = {
    val someTime = Calendar.getInstance(timezone)
    someTime.setTimeInMillis(someTimeMillis)

    // The clone keeps someTime intact for the comparison below. Setting the fields on it pins the
    // reset to the same local date in the given zone.
    val nextReset = someTime.clone().asInstanceOf[Calendar]
    nextReset.set(Calendar.HOUR_OF_DAY, resetTime.getHour)
    nextReset.set(Calendar.MINUTE, resetTime.getMinute)
    nextReset.set(Calendar.SECOND, resetTime.getSecond)
    // Milliseconds are zeroed so that leftover milliseconds from the input cannot push the
    // candidate past or before the input.
    nextReset.set(Calendar.MILLISECOND, 0)

    // The result is always strictly after the input. A reset time equal to the input instant moves
    // to the next day, so an input of exactly 00:00:00.000 with a midnight reset yields the
    // following midnight.
    if (!nextReset.after(someTime)) {
      // Adding a calendar day keeps the wall-clock reset time across a DST change, so the gap can
      // be 23 or 25 hours rather than 24.
      nextReset.add(Calendar.DATE, 1)
    }

    nextReset
  }

  val FieldKey = "_budget"

  def example(customerId: CustomerId = CustomerId(1),
              fieldValue: Option[String] = Some(s"test-filed-value-$now-${Random.alphanumeric.take(20).mkString}"),
              name: Option[String] = None,
              capacity: Long = 100L,
              description: Option[String] = Some("Test Description"),
              numberOfCollectors: Long = 0L,
              budgetId: Long = 1L,
              scopePrefix: Option[String] = None
             ): Budget = {
    // Declared as a def, so the name and the scope each get their own freshly generated suffix.
    def randomSuffix = s"$now-${Random.alphanumeric.take(20).mkString}"

    Budget(
      BaseObjectProperties(Some(BudgetId(budgetId)), metadata = Some(Metadata(1, 2, 3L, 4L))),
      customerId = customerId,
      fieldValue = fieldValue,
      name = name.getOrElse(s"Budget-$randomSuffix"),
      capacity = capacity,
      description = description,
      numberOfCollectors = Some(numberOfCollectors),
      scope = scopePrefix.map(_ + randomSuffix)
    )
  }

  def exampleWithUsage(usage: Option[Long] = Some(42L),
                       usageStatus: BudgetUsageStatus.BudgetUsageStatus = BudgetUsageStatus.Exceeded): Budget =
    // Each call to example() generates a new random fieldValue and name.
    example().copy(usage = usage, usageStatus = usageStatus)

  def exampleWithScope(scope: Option[String] = Some("_sourceCategory=receiver*")): Budget =
    example().copy(scope = scope)
}

case class PaginatedBudgets(budgets: List[Budget], nextId: BudgetId)

object PaginatedBudgets {
  val DefaultNextId = BudgetId(0L)
  /**
   * -1 marks the last page. DefaultNextId 0 starts from the beginning.
   */
  val NoMoreItemsNextId = BudgetId(-1L)
}

case class CollectorIdentity(id: CollectorId, name: String)

case class PaginatedCollectorIdentities(collectorIdentities: List[CollectorIdentity], nextId: CollectorId)

object PaginatedCollectorIdentities {
  val DefaultNextId = CollectorId(0L)
  /**
   * -1 marks the last page. DefaultNextId 0 starts from the beginning.
   */
  val NoMoreItemsNextId = CollectorId(-1L)
}

case class IngestBudgetExceededException(sourceId: Option[SourceId], collectorId: CollectorId) extends Exception
