/*
 * Polls Windows event log channels through NativeManager and feeds each event, as plain text or as
 * JSON built from its XML, into the pipeline. safeRun wraps trySafeRun, which first checks each
 * configured channel and reports channel health, then loops until stopped. Each pass refreshes the
 * native session and the list of extra logs, calls retrieveLog per channel, and backs off when no
 * channel yields data. retrieveLog reads batches from the channel's stored EventMark (record
 * number plus bookmark) and writes the advanced mark back into logFilesRN after each attempt.
 * logFilesRN is shared with getCurrentLogFilesRN, so its updates go through syncExecute, and
 * failures clear the SessionHolder's session so a new one is opened.
 */
package com.quavenor.collector.blade.win

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.TimeZone

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.CollectorProperties
import com.quavenor.collector.blade.Blade
import com.quavenor.collector.canonical.fields.{EventFormat, EventMessage}
import com.quavenor.collector.health.tracker.model.CollectionWindowsEventChannelConnectionFailedTracker
import com.quavenor.collector.input.StringInput
import com.quavenor.util.Util
import com.quavenor.util.time.TimeConstants._
import com.quavenor.util.time.TimeSource
import org.json.XML
import org.json4s._
import org.json4s.jackson.JsonMethods._
import org.json4s.JsonDSL._

/**
 * initialLogFilesRN seeds the per-channel marks, keeping only logs that pass isLogfileIncluded.
 * With noCredential set, start does nothing. allowlist and denylist hold event id strings; an
 * empty set applies no filter.
 */
class WinEventLogJNIInput(val blade: Blade,
                          val remoteLogin: RemoteLogin,
                          val logNames: Set[String],
                          val includeOthers: Boolean,
                          val renderMessages : Boolean,
                          val eventFormat: Int = EventFormat.PlainText.id,
                          val eventMessage: Int = EventMessage.FullMessage.id,
                          val sidStyle: Int,
                          initialLogFilesRN: Map[String, EventMark],
                          noCredential: Boolean = false,
                          val allowlist: Set[String] = Set.empty,
                          val denylist: Set[String] = Set.empty) extends StringInput with TimeSource with DynamicProperties {

  private val windowsEventChannelFailedTracker = new CollectionWindowsEventChannelConnectionFailedTracker()
  private val sessionHolder = new SessionHolder(remoteLogin)
  private[win] val batchSize = CollectorProperties.WinEventLogBatchSize.get
  /**
   * Any event whose text contains this message is dropped and logged at info level instead of
   * being forwarded.
   */
  private val denylistedString = "Failed to retrieve event because of error 0x80070006: The handle is invalid."

  private val bookmarkString = "bookmark"

  /**
   * Each effective value is read once, when the input is built; the dynamic property, if set,
   * overrides the constructor argument.
   */
  private[win] val effectiveRenderMessages = dynamicBooleanProperty("WindowsEventLog.renderMessages", renderMessages).get
  private[win] val effectiveEventFormat = dynamicIntProperty("WindowsEventLog.eventFormat", eventFormat).get
  private[win] val effectiveEventMessage = dynamicIntProperty("WindowsEventLog.eventMessage", eventMessage).get
  private[win] val effectiveSidStyle = dynamicIntProperty("WindowsEventLog.sidStyle", sidStyle).get
  /**
   * When false, logs listed in STANDARD_LOG_NAMES_WITH_OTHERS are read by record number only, with
   * a null bookmark.
   */
  private[win] val WinEventsBookmarkEnabled = dynamicBooleanProperty("windows.bookmark.enabled", false).get
  val useExtraLogsForWinEventLogBlade = CollectorProperties.ExtraLogsForWinEventLogBlade.get
  val continueCollectingOnRetry = CollectorProperties.EnableContinueCollectingOnRetry.get
  val numRetriesCollectingOnRetry = CollectorProperties.NumRetriesCollectingOnRetry.get
  val skipWhileCatchingUpOnRepetition = CollectorProperties.SkipWhileCatchingUpOnRepetition.get
  val automaticRetryEventCollection = CollectorProperties.AutomaticRetryEventCollection.get
  val numberOfEventsToSkipBeforeRestartingFromDefault = CollectorProperties.NumberOfEventsToSkipBeforeRestartingFromDefaultRecordNumber.get
  val constantSleepIntervalForRetryWindowsEvent = CollectorProperties.ConstantSleepIntervalForRetryWindowsEvent.get
  /**
   * Counts non-error batch replies received before any event reached the cutoff time; trySafeRun
   * compares it with numberOfEventsToSkipBeforeRestartingFromDefault.
   */
  var numberOfNotYetCaughtUp: Int = 0
  /**
   * Counts native calls that returned no usable result; it is reset at the start of trySafeRun and
   * whenever a mark is stored with continueCollectingOnRetry on.
   */
  var numRetriesBeforeSkipping: Int = 0
  private[win] val batchSleepInterval = CollectorProperties.WinEventLogSleepIntervalMillis.get
  private[win] val unsatisfiedLinkSleepInterval = 1.minutesAsMs

  /**
   * Caps how long one retrieveLog call may keep requesting batches for a single channel.
   */
  private[win] var singleChannelTimeSlice = 2.minutesAsMs
  private[win] val defaultSleepInterval = 5.secondsAsMs
  private[win] val maxSleepInterval = 10.minutesAsMs

  /**
   * Backoff delay between passes: it returns to 5 s after any success and otherwise doubles up to
   * the 10 min cap.
   */
  private[win] var sleepInterval: Long = defaultSleepInterval
  private[win] var retryCount: Int = 0
  /**
   * Last largest record number stored by retrieveLog; one value is shared by every channel.
   */
  private[win] var rnNumberToVerifyForRepetition: Long = 0
  private[win] var numberOfTimesRNisRepeated = 0
  private val pattern = """RecordNumber=(\d+),.*""".r

  /**
   * Channel name to its next read position. The loop, the skip-ahead helpers and
   * getCurrentLogFilesRN all use it, so writes are wrapped in syncExecute.
   */
  private val logFilesRN = scala.collection.mutable.Map[String, EventMark]()
  /**
   * Recorded by trySafeRun so stop can interrupt the collecting thread while it sleeps.
   */
  private var runningThread: Thread = null

  /**
   * Prefixes on the first row of a native reply that mark it as a failure, a success, or a partial
   * result.
   */
  private val ERROR_CONTROL = "Error:"
  private val SUCCESS_CONTROL = "Success:"
  private val PARTIAL_CONTROL = "Partial:"

  private val RECORD_NUMBER = "RecordNumber"
  private val TIME_GENERATED = "TimeGenerated"

  /**
   * For example, a local input gets "WinEvent_localhost_" followed by the absolute hash code of
   * the configured log names.
   */
  private val inputName: String = {
    val machine: String = if (remoteLogin == null) "localhost" else remoteLogin.host
    "WinEvent_" + machine + "_" + logNames.hashCode().abs
  }
  /**
   * -1 makes the first loop pass discover extra logs at once, while lastSessionRefresh starts at
   * now, so the first session refresh waits a full period.
   */
  private var lastLogNameRefresh: Long = -1L
  private val refreshLogNamesPeriod = CollectorProperties.WinEventLogRefreshLocalLogsNamesPeriodMillis.get
  private var lastSessionRefresh: Long = now
  private val refreshSessionPeriod = CollectorProperties.WinEventLogRefreshEventSessionPeriodMillis.get

  /**
   * Becomes true the first time an event at or after the blade's cutoff is seen; the shown code
   * does not set it back to false.
   */
  private var hasCaughtUpToCutoffTime: Boolean = false

  private val inputFormatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
  inputFormatter.setTimeZone(TimeZone.getDefault)
  private val timestampFormatter = new SimpleDateFormat("yyyyMMddHHmmss.000000-000")
  timestampFormatter.setTimeZone(TimeZone.getTimeZone("UTC"))

  // Marks are filtered before the default-log entry is removed, so that entry is dropped even when
  // it passes the filter.
  logFilesRN ++= initialLogFilesRN.filterKeys(isLogfileIncluded)
  logFilesRN -= WinEventLogInputConstants.DEFAULT_LOG_FILES

  /**
   * With noCredential the base start is skipped, so collection never begins.
   */
  override def start {
    if (!noCredential) {
      super.start
    }
  }

  /**
   * Interrupting ends a pending sleep in the collecting thread instead of letting it wait out the
   * interval.
   */
  override def stop {
    super.stop
    if (runningThread != null && runningThread.isAlive) {
      runningThread.interrupt()
    }
  }

  override def host: String = {
    if (remoteLogin != null) remoteLogin.host else super.host
  }

  def name: String = inputName

  def category = {
    if (remoteLogin == null)
      "LocalWindowsEventLog"
    else
      "WindowsEventLog"
  }

  def getBladeConfiguration = blade

  private case class PropAttributes(name: String, isString: Boolean, convert: String => String)

  /**
   * The session is cleared after every run, including failed ones. A missing native library raises
   * retryCount, and retryCount only grows. From the 21st failure on, every failure runs the
   * service stop script; each failure also waits one minute. Other exceptions are only logged.
   */
  def safeRun {
    try {
      try {
        trySafeRun
      } finally {
        sessionHolder.clearSession()
      }
    } catch {
      case e: UnsatisfiedLinkError => {
        retryCount += 1
        if (retryCount > 20) {
          try {
            val command = Array[String]("cmd.exe", "/C", "./stopCollectorService.bat")
            Runtime.getRuntime.exec(command)
            info("Stopping collector service due to UnsatisfiedLinkError")
          } catch {
            case e: IOException => error("Stopping collector service due to IOException")
          }
        }
        error(s"Unable to load SumoJNI library")
        error(e, e.toString)
        sleep(unsatisfiedLinkSleepInterval)
      }
      case e: Exception => {
        error("Exception thrown from try SafeRun " + e.toString())
      }
    }
  }

  def trySafeRun {
    // A fresh run starts the skip-ahead retry count from zero.
    numRetriesBeforeSkipping = 0
    val channelsToCollect = logFilesRN.keySet
    val failedChannelNames = collection.mutable.Set[String]()
    if (running) {
      for (channelName <- channelsToCollect if running) {
        sessionHolder.withCurrentSession(sessionId => {
          // Analytic and Debug channels are removed from the marks for good, while a channel with
          // no info stays and is retried in the loop; both count as failed until a later
          // retrieveLog succeeds.
          NativeManager.getEventLogInfo(channelName, sessionId) match {
            case Some(channelInfo) => channelInfo.channelType match {
              case ChannelType.Analytic | ChannelType.Debug =>
                failedChannelNames += channelName
                warn(channelName + " will not be collected, Analytic and Debug logs are not supported")
                syncExecute { logFilesRN.remove(channelName) }
              case _ =>
                info("Will handle event log " + channelName +
                  " from " + logFilesRN(channelName) +
                  " (" + channelInfo.numberOfRecords + " total events)")
            }
            case None =>
              failedChannelNames += channelName
              warn("Unable to obtain channel info for " + channelName)

          }
        })
      }

      // Report on channel access / permissions problems
      reportEventChannelsHealth(failedChannelNames)
    }

    runningThread = Thread.currentThread()
    while (running) {
      var successForAny = false
      var currentTimestamp = now
      // Clearing makes the next withCurrentSession call open a new native session.
      if (currentTimestamp - lastSessionRefresh > refreshSessionPeriod) {
        lastSessionRefresh = currentTimestamp
        sessionHolder.clearSession()
      }

      // Only runs when other logs are included. New non-standard channels start from
      // EventMark.default, and channels that already have a mark keep it. The local logNames hides
      // the constructor's set inside this block.
      if (currentTimestamp - lastLogNameRefresh > refreshLogNamesPeriod && includeOthers) {
        lastLogNameRefresh = currentTimestamp
        sessionHolder.withCurrentSession(sessionId => {
          val logNames = NativeManager.getAllEventLogInfo(sessionId).filter {
            channel =>
              channel.channelType != ChannelType.Analytic && channel.channelType != ChannelType.Debug
          }.map(_.name).toSet
          val othersLogNames = logNames -- WinEventLogInputConstants.STANDARD_LOG_NAMES
          syncExecute {
            for (logName <- othersLogNames) {
              logFilesRN.get(logName) match {
                case Some(_) =>
                  Util.noop()
                case None =>
                  info("Will handle event log " + logName + " from the start")
                  logFilesRN.update(logName, EventMark.default)
              }
            }
          }
        })
      }

      for ((logName, mark) <- logFilesRN) {
        if (useExtraLogsForWinEventLogBlade) {
          info("WinEventLogJNIInputLog: inforetrieve log called with bookmark" + "channel name" + logName + " bookmark:" + mark.bookmark + " startRN:" + mark.startRN)
        }
        var successForCurrent: Boolean = false
        successForCurrent = {
          // Skip-ahead: once enough calls in a row returned nothing, the mark is advanced by
          // batchSize before reading. For example, startRN 1000 with batchSize 100 is stored as
          // 1100, so the request starts at 1101.
          if (numRetriesBeforeSkipping >= numRetriesCollectingOnRetry && continueCollectingOnRetry) {
            val updatedEventMark = updateBookmark(batchSize, logName, mark)
            retrieveLog(logName, updatedEventMark.bookmark, updatedEventMark.startRN)
          } else {
            retrieveLog(logName, mark.bookmark, mark.startRN)
          }
        }
        // After too many batches older than the cutoff, the channel restarts from
        // EventMark.default and is read again. The result of that second read does not change
        // successForCurrent.
        if (numberOfNotYetCaughtUp >= numberOfEventsToSkipBeforeRestartingFromDefault && automaticRetryEventCollection) {
          val updatedEventMark = setDefaultRnBookmark(logName)
          retrieveLog(logName, updatedEventMark.bookmark, updatedEventMark.startRN)
          numberOfNotYetCaughtUp = 0
        }

        if (useExtraLogsForWinEventLogBlade) {
          info("WinEventLogJNIInputLog: retrieveLog returned" + successForCurrent + "for channel name" + logName)
        }

        // A channel leaves the failed set only after a retrieveLog that returned true.
        if (successForCurrent) {
          failedChannelNames.remove(logName)
        }
        successForAny = successForCurrent || successForAny
      }

      // Report on channel access / permissions problems
      reportEventChannelsHealth(failedChannelNames)

      // Example: with repeated failures the delay goes 5, 10, 20, 40, 80, 160, 320 s and then
      // stops at 600 s, because 640 s exceeds the cap. With the constant-interval flag on, the
      // delay stays where it is.
      if (successForAny) {
        sleepInterval = defaultSleepInterval
      } else {
        if (!constantSleepIntervalForRetryWindowsEvent) {
          sleepInterval = math.min(2 * sleepInterval, maxSleepInterval)
        }
        warn("Unable to retrieve any logs - waiting " + (sleepInterval / 1.secondsAsMs) + "s for next attempt")
      }

      if (running) {
        sleep(sleepInterval)
      }
    }
  }

  /**
   * Returns an immutable copy taken under syncExecute, so callers never see the map while the loop
   * is changing it.
   */
  def getCurrentLogFilesRN: Map[String, EventMark] = {
    var retVal: Map[String, EventMark] = null

    syncExecute {
      retVal = logFilesRN.toMap
    }

    retVal
  }

  // Marks the channel health tracker unhealthy when any channel failed, healthy otherwise.
  private def reportEventChannelsHealth(failedChannelNames: collection.mutable.Set[String]): Unit = {
    debug("Reporting health for failed channels: " + failedChannelNames.mkString(","))
    // An exception from the blade is logged and swallowed, so health reporting never stops
    // collection.
    try {
      if (failedChannelNames.nonEmpty) {
        blade.updateHealthStatusForIdentifier(windowsEventChannelFailedTracker, isHealthy = false)
      } else {
        blade.updateHealthStatusForIdentifier(windowsEventChannelFailedTracker, isHealthy = true)
      }
    } catch {
      case e: Exception =>
        warn(s"Unable to report health status for channels ${failedChannelNames.mkString(",")}")
    }
  }

  // It updates the start record number value by incrementValue
  // It also updates the bookmark string that contains the RecordID.
  def updateBookmark(incrementValue: Int, stringKey: String, eventMarkValue: EventMark): EventMark = {
    val newRn = eventMarkValue.startRN + incrementValue
    var newBookmark = eventMarkValue.bookmark
    // (?s) lets the pattern match across lines of the bookmark. For example, startRN 500,
    // increment 100 and RecordId='500' give the stored mark 600 with RecordId='600'; the two
    // numbers are computed separately, from startRN and from the bookmark text.
    val formatToFind = """(?s).*RecordId=\'(\d*)\'.*""".r
    newBookmark match {
      case formatToFind(rn) =>
        val newRn = rn.toInt + incrementValue
        newBookmark = newBookmark.replace(s"RecordId='$rn'", s"RecordId='$newRn'")
      case _ =>
    }
    syncExecute {
      logFilesRN.update(stringKey, new EventMark(newRn, newBookmark))
    }
    EventMark(newRn, newBookmark)
  }

  /**
   * Replaces the channel's mark with the default and reads it back from the map outside the
   * synchronized block.
   */
  def setDefaultRnBookmark(stringKey: String): EventMark = {
    syncExecute {
      logFilesRN.update(stringKey, EventMark.default)
    }
    logFilesRN(stringKey)
  }

  /**
   * Requests batches starting at currentLargestRN + 1 until the reply shows no more events, an
   * error occurs, collection stops or the time slice ends. After each attempt the finally block
   * stores the advanced mark. The result is true once any reply was not an error, unless an
   * out-of-order record number later reset it.
   */
  private[win] def retrieveLog(logName: String, bookmark: String, currentLargestRN: Long): Boolean = {
    var canRetrieveEvents = false
    var reachEnd = false
    var largestRN = currentLargestRN
    var currentBookmark = bookmark
    var newMark = new EventMark(currentLargestRN, bookmark)
    var eventData = ""
    var messageData = ""
    val timeToFinishProcessing = now + singleChannelTimeSlice

    // Length of the "\nMessage=" prefix in front of the message text
    val messageIdentifierLength = 9
    // Without bookmarks a reply has one header row (status); with bookmarks it has two (status,
    // bookmark), and events follow. For example, a bookmarked reply of length 5 holds events at
    // indices 2 to 4.
    var useBookmark: Boolean = true
    var setBookmark: Boolean = true
    if(!WinEventsBookmarkEnabled) {
      useBookmark = !WinEventLogInputConstants.STANDARD_LOG_NAMES_WITH_OTHERS.contains(logName)
      if(!useBookmark) {
        currentBookmark = null
      }
    }
    var defaultRetDataLength : Int = 2
    if(useBookmark) {
      defaultRetDataLength = 2
    }
    else {
      defaultRetDataLength = 1
    }
    while (!reachEnd && running && nowIsEarlierThan(timeToFinishProcessing)) {
      try {
        //setting the start time of events to be ingested.
        val ignoreOlderInEpochSeconds = blade.ignoreOlderThanStartTime / 1000
        sessionHolder.withCurrentSession(sessionId => {
          // For any format other than plain text, message rendering is forced on and the flag
          // after it is true.
          val retData = NativeManager.getEventLog(
            logName,
            currentBookmark,
            (largestRN + 1), // Get the next one
            batchSize,
            if (effectiveEventFormat != EventFormat.PlainText.id) true else effectiveRenderMessages,
            effectiveEventFormat != EventFormat.PlainText.id,
            effectiveSidStyle,
            sessionId,
            useBookmark
          )

          if ((retData != null) && (retData.length >= defaultRetDataLength)) {
            // On a native error the session is rebuilt on next use, the stored mark is left
            // unchanged and the channel is not retried in this call.
            if (retData(0).startsWith(ERROR_CONTROL)) {
              warn("Failed to retrieve " + logName + " log: " + retData(0).substring(ERROR_CONTROL.length))

              // Force session to be rebuilt.
              sessionHolder.clearSession()
              setBookmark = false
              reachEnd = true // Do not retry
              if(useExtraLogsForWinEventLogBlade) {
                info("WinEventLogJNIInputLog: second flow in retrieve log after getEventLog." + "Current bookmark value is " + bookmark + ". newMark Value is " + newMark)
              }
            } else {
              if(useExtraLogsForWinEventLogBlade) {
                info("WinEventLogJNIInputLog: result length was " + retData.length)
                retData take 2 foreach (the_item => info(the_item + "\n"))
              }
              canRetrieveEvents = true
              if (retData.length > defaultRetDataLength) {
                debug("Retrieved " + (retData.length - 1) + " from " + logName + " log from RN " + (largestRN + 1))
                var smallestRN: Long = Long.MaxValue
                for (i <- defaultRetDataLength until retData.length) {
                  val data = retData(i)
                  try {
                    // The first line of a row is comma-separated: record number, generation time
                    // in seconds and event id. For example, "1234,5000,7\n<Event/>\nMessage=Text"
                    // gives RN 1234, time 5000 and id "7".
                    val lineIndex = data.indexOf("\n")
                    val messageIndex = data.indexOf("\nMessage=")
                    val numbers = data.substring(0, lineIndex).split(",")
                    val currentRN = numbers(0).toLong
                    val eventId = numbers(2)
                    // A denied or denylisted event is not forwarded but still advances largestRN,
                    // so it is not requested again.
                    val isDenylisted = (!denylist.isEmpty && denylist.contains(eventId))
                    if(isDenylisted)
                      debug("Event ID " + eventId + " skipped as it is in denylist")
                    val isDenied = (!allowlist.isEmpty && !allowlist.contains(eventId))
                    if(isDenied)
                      debug("Event ID " + eventId + " skipped as it is not in allowlist")
                    // Without a bookmark a record number at or below largestRN means the log went
                    // backwards. Throwing stops the call without storing a mark and without
                    // clearing the session.
                    if(!useBookmark && currentRN<=largestRN) {
                      canRetrieveEvents = false
                      setBookmark = false
                      if(useExtraLogsForWinEventLogBlade) {
                        info("WinEventLogJNIInputLog: currentRn is less than largestRN")
                      }
                      throw new UnsupportedOperationException("Expected events with RN > " + largestRN + " but got event "
                        + "with RN " + currentRN + ". Bailing out to prevent re-ingestion.")
                    }
                    smallestRN = smallestRN.min(currentRN)
                    largestRN = largestRN.max(currentRN)
                    val timeGenerated = numbers(1).toLong
                    if (effectiveEventFormat == EventFormat.Json.id) {
                      eventData = data.substring(lineIndex+1,messageIndex)
                      // 0 keeps the whole message, 1 the text up to the first CRLF, and 2 replaces
                      // it with "omitted". Any other value throws a MatchError, which the catch
                      // below handles by forwarding the raw row.
                      effectiveEventMessage match {
                        // whole message
                        case 0 =>
                          messageData = data.substring(messageIndex+messageIdentifierLength)
                        // first line of the message only
                        case 1 =>
                          messageData = data.substring(messageIndex+messageIdentifierLength)
                          val messageNewLineIndex = messageData.indexOf("\r\n")
                          // A CRLF at index 0 is not cut, so the whole message is kept.
                          if(messageNewLineIndex>0) {
                            messageData = messageData.substring(0, messageNewLineIndex)
                          }
                        // no message
                        case 2 =>
                          messageData = "omitted"
                      }
                    } else {
                      eventData = data.substring(lineIndex+1)
                    }

                    // Only events generated at or after the blade's cutoff time are forwarded.
                    if (timeGenerated >= ignoreOlderInEpochSeconds) {
                      // The first event at or after the cutoff ends catch-up mode for good.
                      if(!hasCaughtUpToCutoffTime){
                        info("Now caught up to source cutoff time")
                        hasCaughtUpToCutoffTime = true
                      }
                      if (pipeline != null && !eventData.contains(denylistedString) &&
                        !isDenylisted && !isDenied) {
                        if (effectiveEventFormat == EventFormat.Json.id) {
                          pipeline << xmlToJsonParser(eventData, messageData)
                        } else
                          pipeline << eventData
                      }
                      else {
                        if (eventData.contains(denylistedString))
                          info("Dropping eventId " + eventId + " because of error 0x80070006 found")
                      }
                    }
                  } catch {
                    // Out-of-order errors are rethrown to end the batch loop; any other parse
                    // failure forwards the raw row so the event still reaches the pipeline.
                    case e: UnsupportedOperationException =>
                      throw e
                    case e: Throwable => error(e, "Wrong msg pattern: " + data)
                      if (pipeline != null) {
                        pipeline << data
                      }
                  }
                }
              }

              // Counted for each non-error reply, even one with no events, while nothing has
              // reached the cutoff.
              if(!hasCaughtUpToCutoffTime){
                // Still processing events older than the cutoff time, which are dropped
                numberOfNotYetCaughtUp += 1
                info("Not yet caught up to the configured cutoff time for the source. No events processed.")
              }

              // After a partial reply the mark is still stored, but reading stops. Otherwise
              // reading ends when the reply holds only header rows.
              if (retData(0).startsWith(PARTIAL_CONTROL)) {
                warn("Partial failure retrieving " + logName + " from " + largestRN + ": " + retData(0).substring(PARTIAL_CONTROL.length))
                reachEnd = true // Do not keep trying
              } else {
                reachEnd = retData.length == defaultRetDataLength
              }
              // The bookmark is replaced only when the second row contains "bookmark",
              // case-insensitively.
              if(useBookmark && retData(1).toLowerCase.contains(bookmarkString)){
                if(useExtraLogsForWinEventLogBlade){
                  info("WinEventLogJNIInputLog: currentBookmark set to" + retData(1))
                  info("WinEventLogJNIInputLog: result was" + retData(0))
                }
                currentBookmark = retData(1)
              }
              // If the record number stalls, this may reset largestRN to the default start while
              // still catching up.
              largestRN = setLargestRNToDefaultIfRevertLogicEnabled(largestRN)
              rnNumberToVerifyForRepetition = largestRN
              newMark = new EventMark(largestRN, currentBookmark)
              if(useExtraLogsForWinEventLogBlade){
                info("WinEventLogJNIInputLog: Channel is " + logName + " largestRN is " + largestRN + " currentBookmark is "+ currentBookmark)
              }
              // The pause comes only between batches, not after the last one.
              if (!reachEnd) {
                // Pause between batches
                sleep(batchSleepInterval)
              }
            }
          } else {
            // An empty or too-short reply stops the call without storing a mark and counts toward
            // skip-ahead.
            warn("No results returned attempting to retrieve events from " + logName)
            reachEnd = true
            setBookmark = false
            if(continueCollectingOnRetry)
              numRetriesBeforeSkipping += 1
            if(useExtraLogsForWinEventLogBlade){
              info("WinEventLogJNIInputLog: first flow in retrieve log after getEventLog. " + "Current bookmark value is "+bookmark +". newMark Value is " + newMark )
            }
          }
        })
      } catch {
        // The interrupt only ends the sleep; the loop condition then decides whether reading
        // continues.
        case e: InterruptedException => {
          warn(e, "Sleeping for " + batchSleepInterval + " ms")
        }
        // The session is cleared for any failure except the out-of-order case, and reading stops.
        case e: Throwable => {
          warn(e, "Failed to process " + logName + " from " + currentLargestRN)
          if(!e.isInstanceOf[UnsupportedOperationException])
            sessionHolder.clearSession()
          reachEnd = true // Do not keep retrying
        }
      } finally {
        syncExecute {
          // Runs after every attempt, so progress is saved batch by batch. Once setBookmark is
          // false it stays false for the rest of the call, and a mark whose bookmark is
          // NO_MORE_ITEMS is never stored.
          if(newMark.bookmark!=WinEventLogInputConstants.NO_MORE_ITEMS && setBookmark) {
            if(useExtraLogsForWinEventLogBlade){
              info("WinEventLogJNIInputLog: Inside finally block: Setting bookmark Value to " + newMark)
            }
            if(continueCollectingOnRetry)
              numRetriesBeforeSkipping = 0
            logFilesRN.update(logName, newMark)
          }
        }
      }
    }
    return canRetrieveEvents
  }

  /**
   * Active only with the skip flag on and before catch-up. Every time the new largest RN equals
   * the stored one, a counter rises. The counter is not reset when the RN changes, so the fourth
   * match, consecutive or not, returns the default startRN and restarts the count.
   */
  private[win] def setLargestRNToDefaultIfRevertLogicEnabled(latestRN: Long) : Long = {
    if(skipWhileCatchingUpOnRepetition && !hasCaughtUpToCutoffTime) {
      if (rnNumberToVerifyForRepetition == latestRN) {
        numberOfTimesRNisRepeated += 1
        if (numberOfTimesRNisRepeated == 4) {
          info("Setting rn to default value")
          numberOfTimesRNisRepeated = 0
          return EventMark.default.startRN
        }
      }
    }
    return latestRN
  }

  // A log is included when named explicitly, or when other logs are enabled and it is not in the base set.
  protected def isLogfileIncluded(logfile: String) = {
    logNames.contains(logfile) || (!WinEventLogInputConstants.BASE_SET_LOG_FILES.contains(logfile) && includeOthers)
  }

  /**
   * Converts the event XML with org.json, then builds a flat JSON object: creation time, event id
   * and qualifiers, the translated System fields, EventData as a name-to-value map, UserData and
   * the message. If EventData cannot be turned into a list, it falls back to copying EventData
   * unchanged.
   */
  private[win] def xmlToJsonParser(eventData: String, messageData: String): String = {
      implicit val formats = DefaultFormats
      val PRETTY_PRINT_INDENT_FACTOR = 4
      val xmlJSONObj = XML.toJSONObject(eventData)
      val jsonPrettyPrintString = xmlJSONObj.toString(PRETTY_PRINT_INDENT_FACTOR)
      val parsedMessage = parse(jsonPrettyPrintString).asInstanceOf[JObject]
      val systemInfo = jsonTransform((parsedMessage \ "Event" \"System").asInstanceOf[JObject])
      val timeCreated = parsedMessage \ "Event" \"System" \"TimeCreated" \"SystemTime"
      val extractEventId = parsedMessage \ "Event" \"System" \"EventID"
      // org.json stores an element that has attributes as an object whose text is under "content".
      // A bare EventID is therefore a value, while one with Qualifiers is an object.
      val eventIdInfo = if(extractEventId.extractOpt[String].isDefined) {
        extractEventId.extract[String]
      } else {
        (extractEventId \ "content").extract[String]
      }
      val qualifiers = (extractEventId \ "Qualifiers").extractOpt[String]
      val userInfo = parsedMessage \ "Event" \ "UserData"
      val json = try {
        // Boolean "content" values are turned into strings
        val eventInfo = parsedMessage \ "Event" \ "EventData" transform {
          case obj: JObject => obj.findField(_ == JField("content", JBool(true))) match {
            case None => obj
            case Some(_) => obj transformField {
              case JField(key, JBool(true)) if key == "content" => JField(key, JString("true"))
            }
          }
        } transform {
          case obj: JObject => obj.findField(_ == JField("content", JBool(false))) match {
            case None => obj
            case Some(_) => obj transformField {
              case JField(key, JBool(false)) if key == "content" => JField(key, JString("false"))
            }
          }
        }

        val eventData = (eventInfo \ "Data").extract[List[Data]]
        val binaryInfo = (parsedMessage \ "Event" \ "EventData" \ "Binary").extractOpt[String]
        var eventInfoWithBinaryInfo = eventData
        // Binary data is added as one more entry named "Binary".
        if (binaryInfo.isDefined) {
          eventInfoWithBinaryInfo = eventData ++ List(Data(Some(binaryInfo.get), "Binary"))
        }
        ("TimeCreated" -> timeCreated) ~
          ("EventID" -> eventIdInfo) ~
          ("EventID.Qualifiers" -> qualifiers) ~
          systemInfo ~
          ("EventData" -> eventInfoWithBinaryInfo.map { events => events.Name -> events.content.orNull }.toMap) ~
          ("UserData" -> userInfo ) ~
          ("Message" -> messageData)
      } catch {
        case e: Exception => {
          val eventInfo = parsedMessage \ "Event" \ "EventData"
          ("TimeCreated" -> timeCreated) ~
            ("EventID" -> eventIdInfo) ~
            ("EventID.Qualifiers" -> qualifiers) ~
            systemInfo ~
            ("UserData" -> userInfo) ~
            ("EventData" -> eventInfo ) ~
            ("Message" -> messageData)
        }
      }
      compact(render(json))
  }

  /**
   * Replaces Keywords with the comma-joined result of Keywords.keywordValues. It maps Level values
   * 0 to 5 and Opcode values 0 to 9 to names and leaves other numbers unchanged. TimeCreated and
   * EventID are removed because the output already has them at top level.
   */
  private[win] def jsonTransform(json: JObject): JObject = {
    json.transformField {
      case JField("Keywords", JString(x)) => JField( "Keywords", JString(Keywords.keywordValues(x).mkString(",")))
      case JField("Level", JInt(x)) if x == BigInt(0) => JField("Level", JString("Information"))
      case JField("Level", JInt(x)) if x == BigInt(1) => JField("Level", JString("Critical"))
      case JField("Level", JInt(x)) if x == BigInt(2) => JField("Level", JString("Error"))
      case JField("Level", JInt(x)) if x == BigInt(3) => JField("Level", JString("Warning"))
      case JField("Level", JInt(x)) if x == BigInt(4) => JField("Level", JString("Informational"))
      case JField("Level", JInt(x)) if x == BigInt(5) => JField("Level", JString("Verbose"))
      case JField("Opcode", JInt(x)) if x == BigInt(0) => JField("Opcode", JString("Info"))
      case JField("Opcode", JInt(x)) if x == BigInt(1) => JField("Opcode", JString("Start"))
      case JField("Opcode", JInt(x)) if x == BigInt(2) => JField("Opcode", JString("Stop"))
      case JField("Opcode", JInt(x)) if x == BigInt(3) => JField("Opcode", JString("DCStart"))
      case JField("Opcode", JInt(x)) if x == BigInt(4) => JField("Opcode", JString("DCStop"))
      case JField("Opcode", JInt(x)) if x == BigInt(5) => JField("Opcode", JString("Extension"))
      case JField("Opcode", JInt(x)) if x == BigInt(6) => JField("Opcode", JString("Reply"))
      case JField("Opcode", JInt(x)) if x == BigInt(7) => JField("Opcode", JString("Resume"))
      case JField("Opcode", JInt(x)) if x == BigInt(8) => JField("Opcode", JString("Suspend"))
      case JField("Opcode", JInt(x)) if x == BigInt(9) => JField("Opcode", JString("Send"))
    }.removeField{
      case JField("TimeCreated", _) => true
      case JField("EventID", _) => true
      case _ => false
    }.asInstanceOf[JObject]
  }
}
