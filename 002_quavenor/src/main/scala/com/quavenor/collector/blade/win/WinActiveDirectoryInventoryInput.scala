package com.quavenor.collector.blade.win

import com.quavenor.util.time.TimeConstants._

import org.json.{JSONException, JSONObject}

import com.quavenor.collector.blade.Blade
import com.quavenor.collector.input.{Metadata, StringInput}
import com.quavenor.collector.CollectorProperties
import com.quavenor.interchange.collector.v1.CollectorMetadata
import com.quavenor.util.time.TimeSource

/**
 * A class that returns Active Directory Objects as JSONs. Type represents Active Directory Object Input as String,
 * lastADSendTime represents the time that the last inventory occur, and interval represents the time interval between
 * two active directory inventories.
 */
class WinActiveDirectoryInventoryInput(val blade: Blade,
                                       interval: Long,
                                       filter: String,
                                       additionalAttr: String,
                                       excludedAttr: String,
                                       nameSuffixes: String,
                                       lastADSendTime: Long,
                                       sourceCategory: String)
  extends StringInput
    with TimeSource {

  private[win] val UnsatisfiedLinkSleepInterval = TimeIntWrapper(1) minutesAsMs

  private[win] val IllegalMemoryAccessInterval = TimeIntWrapper(1) hoursAsMs

  def name = "Active Directory Input"

  def category = sourceCategory

  private[win] val MaxADObjects = 1000
  var lastADSendTimevar = lastADSendTime
  val sleepTime = interval / 10 // This is to ensure that we are not off from the ideal inventory time by more than 10%
  private var runningThread: Thread = null
  var delimiter = ";"

  private[win] val SiemForwardKey = "_siemForward"
  private[win] val SiemFormatKey = "_siemFormat"
  private[win] val SiemVendorKey = "_siemVendor"
  private[win] val SiemProductKey = "_siemProduct"
  private[win] val DataTypeKey = "_siemDataType"

  private[win] val SiemForwardValue = "true"
  private[win] val SiemFormatValue = "inventory"
  private[win] val SiemVendorValue = "Microsoft"
  private[win] val SiemProductValue = "Windows"
  private[win] val DataTypeValue = "inventory"

  private val isEscapingAllowed = CollectorProperties.AllowEscapeSpecialCharactersInWindowsADLogs.get

  // Equal settings (not the send time) make an equal input, so an unchanged configuration keeps the running input.
  private val settings = (interval, filter, additionalAttr, excludedAttr, nameSuffixes, sourceCategory)

  override def equals(that: Any): Boolean = that match {
    case that: WinActiveDirectoryInventoryInput => settings == that.settings
    case _ => false
  }

  override def hashCode(): Int = settings.hashCode

  override def safeRun: Unit = {
    try {
      trySafeRun
    } catch {
      case e: UnsatisfiedLinkError => {
        error(e, "Unable to load SumoJNI library")
        sleep(UnsatisfiedLinkSleepInterval)
      }
      case e: InterruptedException => {
        info(e, "Sleep was interrupted, but inventory send time offset will be maintained")
      }
      case e: IllegalAccessException => {
        error(e, "Critical illegal memory access exception is caused")
        sleep(IllegalMemoryAccessInterval)
      }
      case e: IllegalAccessError => {
        error(e, "Critical illegal memory access error is caused")
        sleep(IllegalMemoryAccessInterval)
      }
      case e: Exception => {
        error(e, "error occurred and is default caught with no handling. Please investigate and fix the issue")
      }
    }
  }

  override def stop: Unit = {
    // Stop runs before the interrupt, so the woken loop sees running as false.
    super.stop
    if (runningThread != null && runningThread.isAlive) {
      runningThread.interrupt()
    }
  }

  def trySafeRun: Unit = {
    normalizeLastADSendTime()
    // Stored so stop can interrupt a sleep in progress; the InterruptedException is caught in
    // safeRun.
    runningThread = Thread.currentThread()

    while (running) {
      if (lastADSendTimevar + interval < now) {
        info("The additional attributes are: " + additionalAttr
          + "\nThe excluded attributes are: " + excludedAttr
          + "\nThe nameSuffixes are: " + nameSuffixes
          + "\nThe filter is: " + filter)

        val initSearch = NativeManager.initializeActiveDirectorySearch(formatString(additionalAttr),
          formatString(excludedAttr), formatString(nameSuffixes), formatString(filter))

        // Only 1 counts as success. On failure the send time is not advanced, so initialization is
        // retried after sleepTime.
        if (initSearch != 1) {
          error("NativeManager:InitializeActiveDirectorySearch returned " + initSearch + " retrying after " + sleepTime)
          sleep(sleepTime)
        }
        else {
          var arrayofStringObjects = NativeManager.getNextListOfActiveDirectoryObjects(isEscapingAllowed)
          while (arrayofStringObjects != null && !arrayofStringObjects.isEmpty) {
            for (adObjectRawString <- arrayofStringObjects) {
              // With no pipeline the batch is skipped, yet the send time still advances below.
              if (pipeline != null) {
                // Each repair is tried alone on the raw string, never combined: first as-is, then
                // with doubled backslashes, then with collapsed quotes.
                if (validateMessageJson(adObjectRawString)) {
                  pipeline << adObjectRawString
                }
                else if (validateMessageJson(removeSingleBackslash(adObjectRawString))) {
                  pipeline << removeSingleBackslash(adObjectRawString)
                }
                else if (validateMessageJson(removeAdditionalSpaces(adObjectRawString))) {
                  pipeline << removeAdditionalSpaces(adObjectRawString)
                }
                else {
                  error(adObjectRawString + "is not in valid JSON format")
                  if (!checkIfEmpty(adObjectRawString)) {
                    pipeline << adObjectRawString
                  }
                }
              }
            }
            // A full batch of MaxADObjects means more objects may remain, so another batch is
            // fetched; when the total is an exact multiple of 1000, the last fetch comes back
            // empty or null and ends the loop.
            if (arrayofStringObjects.length == MaxADObjects) {
              arrayofStringObjects = NativeManager.getNextListOfActiveDirectoryObjects(isEscapingAllowed)
            }
            // If the retrieved AD objects are less than the maximum that can be retrieved once, that
            // means there are no AD Objects left unretrieved
            else {
              arrayofStringObjects = null
            }
          }
          normalizeLastADSendTime()
        }
      } else {
        sleep(sleepTime)
      }
    }
  }

  /**
   * Advances in whole intervals so sends stay on the original schedule. With a last send time of
   * 0, an interval of 60 and now at 150, it moves to 120, and the next inventory runs once now
   * passes 180. A negative start time gives now minus interval, so the first inventory runs almost
   * at once.
   */
  def normalizeLastADSendTime() {
    if (lastADSendTime < 0) {
      lastADSendTimevar = now() - interval
    }
    while (lastADSendTimevar + interval < now) {
      lastADSendTimevar = lastADSendTimevar + interval
    }
  }

  override def metaData(data: String): CollectorMetadata = {
    val bladeCat = blade.sourceMetadata.getCategory
    // The blade's category wins when it is non-null and non-empty.
    val cat = if (bladeCat != null && bladeCat.toString.nonEmpty) bladeCat else category
    Metadata(host, cat, metaName)
  }

  /**
    * Windows AD inventory supports SIEM forwarding.
    */
  override def fields(data: Option[String] = None): Map[String, String] = {
    Map(
      SiemForwardKey -> SiemForwardValue,
      SiemFormatKey -> SiemFormatValue,
      SiemVendorKey -> SiemVendorValue,
      SiemProductKey -> SiemProductValue,
      DataTypeKey -> DataTypeValue)
  }

  /**
   * Empty settings reach the native search as null. A null input throws here.
   */
  def formatString(input: String): String = {
    if (input.isEmpty) {
      return null
    }
    input
  }

  def validateMessageJson(input: String): Boolean = {
    try {
      // The only way to determine if the string represents a valid JSON or not is by parsing it
      new JSONObject(input) // No need to assign the created JSONObject into a variable, as it is not used after creation
    } catch {
      case ex: JSONException => {
        return false
      }
    }
    true
  }

  // Sometimes, single backslashes could cause the JSON message to not representing a valid JSON
  // Therefore, these must be converted into double backslashes, which is done here
  def removeSingleBackslash(input: String): String = {
    // Every backslash is doubled, including ones that were already escaped.
    input.replace("\\", "\\\\")
  }

  // This case handles the situation where the JSON message is empty, since we don't want to forward those
  def checkIfEmpty(input: String): Boolean = {
    input.replaceAll("\\s", "") == "{}"
  }

  // Collapses doubled double quotes, which can make the message an invalid JSON
  def removeAdditionalSpaces(input: String): String = {
    input.replace("\"\"", "\"")
  }
}
