/*
 * Turns blade settings, given as a string map or as stored JSON, into a single Active Directory
 * inventory input, and writes those settings back to JSON. parse compares each incoming setting
 * with the current field and, if any changed, clears the running inputs through inputsHandler
 * before returning a fresh input. localParse restores the fields from stored JSON without that
 * reset. Both call normalizeLastADSendTime, so the last send time lands within one interval of
 * now. toConfiguration mirrors localParse and stores the interval in seconds.
 */
package com.quavenor.collector.blade.win

import com.fasterxml.jackson.databind.JsonNode
import com.quavenor.collector.blade.{StringMessages, BladeContext}
import com.quavenor.util.time.TimeSource

import scala.util.Try

class WinActiveDirectoryInventoryBlade(context: BladeContext) extends WinActiveDirectoryInventoryBase(context) with StringMessages with TimeSource {

  /**
   * Every setting is compared with its field before being assigned, so needReset is true only when
   * at least one value actually changed.
   */
  def parse(configuration: Map[String, String]) = {

    var needReset = false

    val newAdditionalAttributes = configuration.getOrElse("additionalAttr", "")
    if (newAdditionalAttributes != additionalAttr) {
      needReset = true
      additionalAttr = newAdditionalAttributes
    }

    val newExcludedAttributes = configuration.getOrElse("excludedAttr", "")
    if (newExcludedAttributes != excludedAttr) {
      needReset = true
      excludedAttr = newExcludedAttributes
    }

    val newNameSuffixes = configuration.getOrElse("nameSuffixes", "")
    if (newNameSuffixes != nameSuffixes) {
      needReset = true
      nameSuffixes = newNameSuffixes
    }

    val newFilter = configuration.getOrElse("filter", "")
    if (newFilter != filter) {
      needReset = true
      filter = newFilter
    }

    // The setting is in seconds and the field is in milliseconds: the default "86400" gives
    // 86,400,000; a non-numeric value makes toLong throw.
    val newInterval = configuration.getOrElse("interval", "86400").toLong * 1000
    if (newInterval != interval) {
      needReset = true
      interval = newInterval
    }

    val newSourceCategory = configuration.getOrElse("sourceCategory", "/cse/windows/inventory")
    // An empty sourceCategory is ignored and keeps the previous value, unlike the other string
    // settings.
    if (!newSourceCategory.isEmpty && newSourceCategory != sourceCategory) {
      needReset = true
      sourceCategory = newSourceCategory
    }

    normalizeLastADSendTime()
    // Clear all inputs and all jobs so that new configuration could take effect
    if (needReset) {
      // An empty set with immediate = false drops the existing inputs, so the input returned below
      // replaces them with the new settings.
      inputsHandler.handleInputs(Set.empty, immediate = false)
    }

    Iterable(new WinActiveDirectoryInventoryInput(this, interval, filter,
      additionalAttr, excludedAttr, nameSuffixes, lastADSendTime, sourceCategory))
  }

  override def localParse(bladeObject: JsonNode) = {
    // Jackson's get returns null for a missing key, so Try turns an absent string setting into "",
    // which is how toConfiguration's omitted empties round-trip.
    additionalAttr = Try{bladeObject.get("additionalAttr").asText}.getOrElse("")
    excludedAttr = Try{bladeObject.get("excludedAttr").asText}.getOrElse("")
    nameSuffixes = Try{bladeObject.get("nameSuffixes").asText}.getOrElse("")
    filter = Try{bladeObject.get("filter").asText}.getOrElse("")
    // These two keys are read without a fallback, and interval is stored in seconds, so it is
    // scaled back to milliseconds.
    lastADSendTime = bladeObject.get("lastADSendTime").asLong
    val intervalInSeconds = bladeObject.get("interval").asLong
    interval = intervalInSeconds * 1000
    normalizeLastADSendTime()

    Iterable(new WinActiveDirectoryInventoryInput(this, interval, filter,
      additionalAttr, excludedAttr, nameSuffixes, lastADSendTime, sourceCategory))
  }

  override def toConfiguration = {
    val bladeObject = super.toConfiguration

    // Empty strings are left out of the JSON; localParse reads their absence back as "".
    if(additionalAttr.nonEmpty) {
      bladeObject.put("additionalAttr", additionalAttr)
    }

    if(excludedAttr.nonEmpty) {
      bladeObject.put("excludedAttr", excludedAttr)
    }

    if(nameSuffixes.nonEmpty) {
      bladeObject.put("nameSuffixes", nameSuffixes)
    }

    if(filter.nonEmpty) {
      bladeObject.put("filter", filter)
    }

    bladeObject.put("lastADSendTime", lastADSendTime)

    val intervalInSeconds = interval / 1000
    bladeObject.put("interval", intervalInSeconds)

    bladeObject
  }

  /**
   * A negative time means "never sent" and starts one interval back. Example: interval 1000, now
   * 10500, last 7000 steps through 8000 and 9000 to 10000, where 10000+1000 is no longer below
   * now.
   */
  def normalizeLastADSendTime(): Unit = {
    if (lastADSendTime < 0) {
      lastADSendTime = now - interval
    }
    // Move last send time forward to the nearest trigger point
    while (lastADSendTime + interval < now) {
      lastADSendTime = lastADSendTime + interval
    }
  }
}
