package com.quavenor.collector.blade.win

import java.text.SimpleDateFormat
import java.util.concurrent.{ConcurrentHashMap, TimeUnit}
import java.util.{Date, TimeZone}

import com.quavenor.collector.CollectorProperties
import com.quavenor.collector.blade.win.WinEventLogInputConstants._
import com.quavenor.collector.health.tracker.model.{CollectionWindowsHostConnectionFailedTracker, InstalledCollectorKeyedTrackerId}
import com.quavenor.collector.input.{InputWithStateManagement, StringInput}
import com.quavenor.util.time.TimeConstants._

import scala.collection.concurrent
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

/**
 * The base class of windows event input, which captures a list of log files defined in logNames and an option
 * to include others ([[com.quavenor.collector.blade.win.WinEventLogInputConstants.BASE_SET_LOG_FILES]]).
 *
 * An example mof message looks like:
 *
 * instance of Win32_NTLogEvent
 * {
 * EventType = 4;
 * Logfile = "Application";
 * RecordNumber = 4007424;
 * SourceName = "SNMP";
 * TimeGenerated = "20140212235802.000000+480";
 * TimeWritten = "20140212235802.000000+480";
 * Type = "Information";
 * ...
 * };
 */
abstract class WinEventLogInputBase(
                                     logNames: Set[String], includeOthers: Boolean,
                                     initialLogfileRanges: scala.collection.immutable.Map[String, LogRangeSet], ignoreOlderThanStartTime: Long = 0)
  extends StringInput with InputWithStateManagement[String] with BackOffSleeper {

  private val windowsHostConnectionFailedTracker =
    new CollectionWindowsHostConnectionFailedTracker(InstalledCollectorKeyedTrackerId.WindowsEventLogCollectionBrokenTracker)

  /**
   * @return The host name configured for pulling logs. An empty string means local host.
   */
  protected val hostAddress: String = ""

  protected var wmiSession: WMISessionBase = null

  // Map from logfile to LogRangeSet for that logfile.
  protected val scannedLogfileRangeSet: concurrent.Map[String, LogRangeSet] = {
    val result = new ConcurrentHashMap[String, LogRangeSet]().asScala
    // Only copy items from the initial set that we are currently configured to monitor
    result ++= initialLogfileRanges.filterKeys(isLogfileIncluded).mapValues(_.copy)
    result
  }

  /**
   * Map from log name to first record number received in subscription events.
   */
  val firstRecordNumberReceivedMap: concurrent.Map[String, Long] =
    new ConcurrentHashMap[String, Long]().asScala

  /**
   * Number of log records by log name.  Used for estimating how large catch up scans should be.
   */
  val numberOfRecordsMap: concurrent.Map[String, Long] =
    new ConcurrentHashMap[String, Long]().asScala

  /**
   * Persists tasks used to catch up on existing records in the background.
   */
  protected val pendingQueryTasks: concurrent.Map[String, QueryCatchupEventsTask] =
    new ConcurrentHashMap[String, QueryCatchupEventsTask]().asScala

  // Configuration properties
  protected val initialSleepTime: Long = CollectorProperties.WinEventLogInitialSleepTimeMillis.get
  protected val retryConnection: Long = CollectorProperties.WinEventLogRetryMillis.get
  protected val catchupQuerySize: Long = CollectorProperties.WinEventLogCatchupQueryBatchSize.get
  protected val queryShortWaitTime: Long = CollectorProperties.WinEventLogQueryShortWaitTimeMillis.get
  protected val queryLongWaitTime: Long = CollectorProperties.WinEventLogQueryLongWaitTimeMillis.get
  protected val shouldRunCatchupQueries: Boolean = CollectorProperties.WinEventLogQueryDoCatchup.get

  /**
   * parse reads only the leading 14 digits, so the fraction and the "+480" suffix of TimeGenerated
   * are ignored and the time is taken as UTC.
   */
  private val timestampFormatter = new SimpleDateFormat("yyyyMMddHHmmss")
  timestampFormatter.setTimeZone(TimeZone.getTimeZone("UTC"))

  // Initialize state.
  initSavedPosition()

  override def stopImpl {
    if (wmiSession != null) {
      wmiSession.close
      wmiSession = null
    }
    // Cancel any pending tasks.
    pendingQueryTasks.foreach(_._2.cancel)
    pendingQueryTasks.clear()
  }

  override def safeRun {
    while (running) {
      runWithBackOffOnException("Establish connection to " + hostAddress, () => connect, () => running)
      // Connect retries only while running, so it can return without a session during stop.
      if (!running) return

      // Clear state.
      firstRecordNumberReceivedMap.clear
      numberOfRecordsMap.clear
      runWithBackOffOnException("Refresh log file range and counts", () => refreshInitialLogfileRangeAndRecordCounts(),
        () => running)
      info("Done checking registered logfiles at " + hostAddress)

      // Kickstart the catchup process for each log file.
      WinEventExecutor.scheduledService.schedule(new InitiateEventLogCatchupTasks, initialSleepTime, TimeUnit.MILLISECONDS)
      processEventLogNotifications

      // Cancel and clean up.
      pendingQueryTasks.foreach(_._2.cancel)
      pendingQueryTasks.clear()

      scannedLogfileRangeSet.foreach { logfile =>
        info(logfile.toString)
      }
      if (running) {
        sleepBackOff("")
      }
    }
  }

  class InitiateEventLogCatchupTasks extends Runnable {
    override def run(): Unit = {
      if (shouldRunCatchupQueries) {
        // Sort logfiles by the smallest first.
        val sortedLogfilesBySize = numberOfRecordsMap.toSeq.sortBy(_._2).toList
        sortedLogfilesBySize.foreach(key => {
          if (key._2 > 0) {
            // Initiate a catch up task if there is at least one record.
            val task = new QueryCatchupEventsTask(key._1)
            pendingQueryTasks += key._1 -> task
            WinEventExecutor.executor.submit(task)
            Thread.sleep(queryShortWaitTime)
          }
        })
        checkConnectionAlive
      }
    }
  }

  /**
   * A task to catch up on events that may have occurred before WMI event subscription was activated.
   */
  class QueryCatchupEventsTask(logfile: String) extends Runnable with BackOffSleeper {
    @volatile private var cancelled = false
    var wmiCatchupSession: WMISessionBase = null
    /**
     * Stays Long.MaxValue until doCatchup's finally block runs, which keeps didFinishCatchup
     * false. An attempt that throws also sets it.
     */
    var finishedCatchupTime: Long = Long.MaxValue

    def shouldRun(): Boolean = {
      running && !cancelled
    }

    def cancel: Unit = cancelled = true

    def initWMISession {
      // Create a separate session for the catch up query.
      wmiCatchupSession = createNewWMISession(false)
    }

    def closeWMISession {
      if (wmiCatchupSession != null) {
        wmiCatchupSession.close
        wmiCatchupSession = null
      }
    }

    /**
     * The finally block closes the session and stamps the time even on failure.
     * runWithBackOffOnException then retries with a fresh session while shouldRun holds.
     */
    def doCatchup() {
      if (shouldRunCatchupQueries) {
        try {
          initWMISession
          val catchupRange = getCatchupRecordNumberRange
          queryCatchupEvents(catchupRange)
        } finally {
          closeWMISession
          finishedCatchupTime = new Date().getTime
        }
      }
    }

    override def run(): Unit = {
      runWithBackOffOnException("Query catch up events", () => doCatchup(), () => shouldRun())
    }

    /**
     * Query for events in the given record number range and attempt to add them into the sync source pipeline.
     *
     * @param catchupRange The range of record numbers to query.
     */
    def queryCatchupEvents(catchupRange: LogRange) {
      info("Querying catch up events for " + logfile + "@" + hostAddress + " on RN range " +
        catchupRange.lower + ":" + catchupRange.upper)

      // Result buffer, re-used across queries.
      val scannedResults = new ListBuffer[String]
      // The upper catch up value can be refined in the course of scanning.
      var upper = math.max(0, catchupRange.upper)
      // Hold constant the lower catch up value.
      val lower = math.max(0, catchupRange.lower)

      // Lowest record number that is successfully added into the pipeline.
      // This is used at the end for mass-marking records as received.
      var lowestRecordNumber: Long = Long.MaxValue

      // Set of record numbers to scan.
      // We want to avoid scanning ranges of record numbers that have already been received.
      var logRange: LogRange = null

      val logRangeSet = getScannedLogRangeSet(logfile)
      // Range-set changes go through the same syncExecuteIfNotStopped guard the subscription
      // callback uses around its own updates.
      syncExecuteIfNotStopped {
        // Ensure that everything below the catchupRange.lower is marked as received.
        logRangeSet.addToRange(0, catchupRange.lower - 1)
        logRange = logRangeSet.getNextDifferenceLogRange(lower, upper, catchupQuerySize, null)
      }

      while (logRange != null && shouldRun) {
        val queryString = QUERY_LOG_RANGE_EVENTS.format(logfile, logRange.lower, logRange.upper)
        wmiCatchupSession.executeQuery(queryString, scannedResults += _)
        val numberQueried = logRange.upper - logRange.lower + 1
        val numberResults = scannedResults.length
        var numberInPipeline = 0

        scannedResults.foreach { message =>
          if (shouldRun) {
            // This throws if the field is missing. The exception leaves doCatchup and triggers its
            // back-off retry.
            val recordNumber = getSimpleFieldAsLong(message, RECORD_NUMBER_FIELD)

            syncExecuteIfNotStopped {
              // Don't add to pipeline if already received or if stopped.
              val added = logRangeSet.addToRange(recordNumber)
              if (added) {
                pushMessageIntoPipeline(message)
                numberInPipeline = numberInPipeline + 1
                lowestRecordNumber = math.min(lowestRecordNumber, recordNumber)
              }
            }
          }
        }

        scannedResults.clear()

        // Note that we "received" the whole range regardless of what was actually in it.
        // If there was nothing in the range, then that should stop us from querying it again.
        syncExecuteIfNotStopped(logRangeSet.addToRange(logRange.lower, logRange.upper))
        info("Query catch up for " + logfile + "@" + hostAddress + " processed " +
          numberResults + "/" + numberInPipeline + "/" + numberQueried +
          " results into pipeline from RN " + logRange.lower + ":" + logRange.upper + ".")

        // Get the current latest record number.
        val latestRecordNumber = firstRecordNumberReceivedMap.getOrElse(logfile, Long.MaxValue)
        // Constrain the scanning range to below the latest record number.
        upper = math.min(upper, latestRecordNumber - 1L)
        // Get the next range that hasn't been received.
        syncExecuteIfNotStopped {
          logRange = logRangeSet.getNextDifferenceLogRange(lower, upper, catchupQuerySize, logRange)
        }

        info("Next query range for " + logfile + "@" + hostAddress + " is " + logRange +
          ", catchup range " + lower + ":" + upper + " with log range set=" + logRangeSet)
        Thread.sleep(queryShortWaitTime)
      }

      // Finalize the catchup range.
      if (shouldRun) {
        // Long.MaxValue means nothing was pushed, so no bottom marking is done.
        if (lowestRecordNumber < Long.MaxValue) {
          // Mark everything from the originally requested lower range to where we actually started receiving.
          syncExecuteIfNotStopped(logRangeSet.addToRange(catchupRange.lower, lowestRecordNumber))
        }
        info("Finished querying catch up events for " + logfile + "@" + hostAddress +
          ", the resulting scanned RN range " + logRangeSet)
      }
    }

    /**
     * Estimates the range of record numbers to query.
     *
     * @return A LogRange indicating the lower and upper bounds of the range to
     *         query for catching up events for the given logfile.
     */
    def getCatchupRecordNumberRange: LogRange = {
      val receivedRecordNumber = getUpperEventReceivedRecordNumberIfPossible
      val numberOfRecords = getNumberOfRecords
      // receivedRecordNumber is the first subscription RN minus 1, or Long.MinValue when none has
      // arrived. Example: first RN 10001 with 5000 records gives 4500:10000.
      if (receivedRecordNumber > 0) {
        // We have received an event, so trust that as the upper range.
        LogRange(math.max(0, receivedRecordNumber - getInflatedValue(numberOfRecords)), receivedRecordNumber)
      } else if (numberOfRecords == 0) {
        // There are no records and we haven't received any records, so just set the whole range to zero.
        LogRange(0, 0)
      } else {
        // We don't know how many records there will be, so we need to scan.
        // Begin by trying to find the oldest record number for a hint as to where the log starts.
        val oldestRecordNumber = WinEventLogFile.tryFastGetOldestRecordNumber(logfile, hostAddress)
        if (oldestRecordNumber > 0 && numberOfRecords > 0) {
          // We can use the oldest record number as a reliable lower bound for the catchup range.
          LogRange(oldestRecordNumber, oldestRecordNumber + getInflatedValue(numberOfRecords))
        } else {
          // Scan for the last used record number.  However, avoid scanning anything we have received before.
          val minimumRecordNumber = math.max(1, numberOfRecords / 3)
          // starting record number would have been previously recorded in scannedLogfileRangeSet
          val startingRecordNumber = scannedLogfileRangeSet.get(logfile).lastOption match {
                   case Some(lastLogRange) => math.max(lastLogRange.getHighestRange, minimumRecordNumber)
                   case None => minimumRecordNumber
          }

          val latestRecordNumber = scanForUpperBoundOnRecordNumber(startingRecordNumber, numberOfRecords)
          // The estimated catch up range goes from the latest record number, back by 1.1x the number of records in the
          // log file.  This is meant to account for possible deleted records.  If this range turns out to be too small,
          // we will detect that in the catch up query loop, and will raise the upper value.  Recall that the range
          // that is actually caught up is always lowestRecordNumberEncounteredInCatchup:latestRecordNumber.
          LogRange(math.max(latestRecordNumber - getInflatedValue(numberOfRecords), 1), latestRecordNumber)
        }
      }
    }

    /**
     * Scans for the upper bound of the record number space for the given logfile.
     * @param startingRecordNumber the record number to start scanning from.
     * @param numberOfRecords the number of records in the logfile.
     * @return the latest record number.
     */
    def scanForUpperBoundOnRecordNumber(startingRecordNumber: Long, numberOfRecords: Long): Long = {
      // First, we need to find an upper bound for scanning. Start by scanning for the last used record number
      // using a linear progression. If the record number range is closed to start (i.e. second to top record is
      // missing and we try to query for it but don't find it), all of the logic still works.
      var baseQueryString = QUERY_LOG_RECORD_BY_NUMBER
      // The step is three quarters of the record count, with a floor of 1000 that also switches to
      // the range query form. Example: 800 records give 600, which is replaced by 1000; 100000
      // records give a step of 75000 with the single-record query.
      var recordNumberStep = math.max(1, numberOfRecords * 3 / 4)
      if (recordNumberStep < 1000) {
        // Don't scan with a range step less than 1000.
        info("Scanning for " + logfile + "@" + hostAddress + " step size " + recordNumberStep +
          " is too small, using open query with step 1000 instead.")
        baseQueryString = QUERY_LOG_RECORD_BY_NUMBER_RANGE
        recordNumberStep = 1000
      }

      info("Scanning open range for '" + logfile + "@" + hostAddress + "' with initial RN=" +
        startingRecordNumber + " and RN step of " + recordNumberStep)

      var foundRecord = false
      var iterationCount = 0L

      var currentRecordNumber: Long = startingRecordNumber

      var highestFoundRecordNumber = Long.MinValue

      def processFoundRecord(msg: String) {
        foundRecord = msg != null && msg.nonEmpty
        if (foundRecord) {
          val recordNumber = getSimpleFieldAsLong(msg, RECORD_NUMBER_FIELD)
          highestFoundRecordNumber = math.max(highestFoundRecordNumber, recordNumber)
        }
      }

      val logRangeSet = getScannedLogRangeSet(logfile)

      // Never query beyond MAX_RECORD_NUMBER.  If the starting record number is greater than 1, then
      // the scan ceiling is set 500000 above the starting record number instead.
      var scanCeilingRecordNumber = MAX_RECORD_NUMBER
      // Starting from max(1, n / 3), this applies whenever there are at least 6 records, so the
      // linear scan then covers at most 500000 numbers.
      if (currentRecordNumber > 1) {
        scanCeilingRecordNumber = currentRecordNumber + 500000
      }

      while (!foundRecord && currentRecordNumber < scanCeilingRecordNumber && shouldRun) {
        // If we received a record while scanning then don't bother anymore and just go with it.
        val receivedRecordNumber = getUpperEventReceivedRecordNumberIfPossible
        if (receivedRecordNumber > 0) {
          return receivedRecordNumber
        }

        val queryString = baseQueryString.format(logfile, currentRecordNumber, currentRecordNumber + recordNumberStep)
        wmiCatchupSession.executeQuery(queryString, processFoundRecord)

        // On a miss, everything up to the probed number is marked as received. The step is only
        // added after that, so the next probe starts where this one ended.
        if (!foundRecord) {
          syncExecuteIfNotStopped {
            // Ensure that we have marked everything until here as received (when we found the record,
            // logRangeSet is already marked).
            logRangeSet.addToRange(0, currentRecordNumber)
          }
          currentRecordNumber = currentRecordNumber + recordNumberStep
          iterationCount = iterationCount + 1
        }
        // iterationCount is not advanced on a first-iteration hit, so it is still 0 and that path
        // also takes the long wait.
        if (iterationCount % 100 == 0) {
          info("Linear scan for '" + logfile + "@" + hostAddress +
            "' on iteration " + iterationCount + " and RN " + currentRecordNumber)
          Thread.sleep(queryLongWaitTime)
        }
        Thread.sleep(queryShortWaitTime)
      }

      // Now, we can just do a binary search for the top record number.
      var bottomRecordNumber: Long = highestFoundRecordNumber
      // We know that we have records to this level.
      // There could be more records than originally thought so inflate the numberOfRecords by 1.1.
      var topRecordNumber: Long = highestFoundRecordNumber + (getNumberOfRecords * 11) / 10
      var queryString = ""

      info("Binary scan for " + logfile + "@" + hostAddress + " on iteration " +
      iterationCount + " between RN " + bottomRecordNumber + ":" + topRecordNumber)

      // highestFoundRecordNumber starts at Long.MinValue, so this check also guards against a hit
      // whose number was never parsed.
      if (foundRecord && highestFoundRecordNumber >= 0) {
        // A hit moves the bottom above the probe and a miss moves the top below it. This assumes
        // numbers are contiguous up to the last record. The result is the highest hit seen, not
        // the bottom.
        while (bottomRecordNumber <= topRecordNumber && shouldRun) {
          foundRecord = false

          val receivedRecordNumber = getUpperEventReceivedRecordNumberIfPossible
          if (receivedRecordNumber > 0) {
            return receivedRecordNumber
          }

          currentRecordNumber = (bottomRecordNumber + topRecordNumber) / 2
          queryString = QUERY_LOG_RECORD_BY_NUMBER.format(logfile, currentRecordNumber)
          wmiCatchupSession.executeQuery(queryString, processFoundRecord)

          if (!foundRecord) {
            topRecordNumber = currentRecordNumber - 1
          } else {
            bottomRecordNumber = currentRecordNumber + 1
          }

          info("Binary scan for " + logfile + "@" + hostAddress + " found looking between RN " +
            bottomRecordNumber + ":" + topRecordNumber)
          Thread.sleep(queryShortWaitTime)
        }

        info("Scan for " + logfile + "@" + hostAddress + " found last RN " + highestFoundRecordNumber)
        return highestFoundRecordNumber
      }
      warn("Failed to find any records after scanning entire record space.  " +
        "Skipping any catchup.  Using bottom RN = 0.")
      return 0
    }

    /**
     * @return The number of records in the current logfile.
     */
    def getNumberOfRecords: Long = {
      // Long.MinValue stays if the query never calls process, which falls through to the
      // negative-count fallback.
      var numberOfRecords: Long = Long.MinValue
      var debugMessage = ""

      // Needed to capture variables ;)
      def process(msg: String) {
        numberOfRecords = getSimpleFieldAsLong(msg, RECORD_NUMBER_OF_RECORDS_FIELD)
        debugMessage = msg
      }

      numberOfRecords = WinEventLogFile.tryFastGetNumberOfRecords(logfile, hostAddress)
      // A negative value means the fast path gave nothing. The WMI query follows, then the count
      // stored at connect time, then 0.
      if (numberOfRecords < 0) {
        val queryString = QUERY_LOG_NUMBER_OF_RECORDS.format(logfile)
        wmiCatchupSession.executeQuery(queryString, process)
        if (numberOfRecords < 0) {
          warn("Query number of records returned negative number ({" + numberOfRecords + "}).\n" +
            queryString + "\n" + debugMessage)
          numberOfRecords = numberOfRecordsMap.get(logfile) match {
              case Some(number) => number
              case _ => 0
          }
        }
        info("Retrieved number of records " + numberOfRecords + " for " +
          logfile + "@" + hostAddress)
      }
      numberOfRecords
    }

    def getUpperEventReceivedRecordNumberIfPossible: Long = {
      // The first record number read can safely be subtracted by 1 to give a safe upper bound for catchup.
      firstRecordNumberReceivedMap.get(logfile) match {
        case Some(recordNumber) =>
          // Example: first RN 1 gives 0, which callers testing for a value above 0 treat as no
          // event.
          val catchupUpperBoundRecordNumber = recordNumber - 1
          info("Received event for '" + logfile + "@" + hostAddress +
            "' so using upper catch up RN " + catchupUpperBoundRecordNumber + ".")
          catchupUpperBoundRecordNumber
        case _ => Long.MinValue
      }
    }
  }

  def refreshInitialLogfileRangeAndRecordCounts() {
    wmiSession.executeQuery(QUERY_LOG_FILES_AND_NUMBER_OF_RECORDS, process)

    // Needed to capture variables ;)
    def process(logfileEntry: String) {
      val logfile = getSimpleField(logfileEntry, LOGFILES_NAME)
      val numberOfRecords = getSimpleFieldAsLong(logfileEntry, RECORD_NUMBER_OF_RECORDS_FIELD)

      val isIncluded = isLogfileIncluded(logfile)
      info("Found logfile " + logfile + "@" + hostAddress + " with numberOfRecords " +
        numberOfRecords + " => isIncluded: " + isIncluded)

      if (isIncluded) {
        numberOfRecordsMap.put(logfile, numberOfRecords)
        // putIfAbsent keeps ranges restored from saved state or built on an earlier connection.
        scannedLogfileRangeSet.putIfAbsent(logfile, new LogRangeSet())
        info("Will handle logfile %s@%s - %s".format(logfile, hostAddress,
          scannedLogfileRangeSet(logfile).toString))
      }
    }
  }

  /**
   * Prepares a log message and sends it to the sync source pipeline.
   */
  def pushMessageIntoPipeline(msg: String) {
    val date = getSimpleField(msg, TIME_GENERATED_FIELD) match {
      case dateStr: String => timestampFormatter.parse(dateStr)
      // When the field is missing the current time is used, so such messages pass any start-time
      // filter that is not in the future.
      case null => new Date() // To account for logs which failed to have the right field
    }

    val timeGenerated = date.getTime
    if (timeGenerated >= ignoreOlderThanStartTime) {
      // The forwarded text runs from MESSAGE_PREFIX up to, but not including, the last "};".
      pipeline << msg.substring(msg.indexOf(MESSAGE_PREFIX), msg.lastIndexOf("};"))
    } else {
      // drop message that are older than ignoreOlderThanStartTime
    }
  }

  /**
   * Starts listening to event log changes (i.e. event log subscription).
   */
  def processEventLogNotifications {

    // False when no task exists for the log, and false while finishedCatchupTime is still
    // Long.MaxValue, because now minus Long.MaxValue is negative. With a threshold of 0 it turns
    // true in the first millisecond after the stamp.
    def didFinishCatchup(logfile: String, thresholdMs: Long = 5.secondsAsMs): Boolean = pendingQueryTasks.get(logfile).exists { queryTask =>
      val finishedCatchupTime = queryTask.finishedCatchupTime
      val now = new Date().getTime
      now - finishedCatchupTime > thresholdMs
    }

    wmiSession.executeEventNotificationQuery(logNames, includeOthers, { msg =>

      val logfile = getSimpleField(msg, RECORD_LOG_FILE_FIELD)
      val recordNumber = getSimpleFieldAsLong(msg, RECORD_NUMBER_FIELD)
      syncExecuteIfNotStopped {
        var firstEventReceived = false

        val logRangeSet = getScannedLogRangeSet(logfile)

        // Keep track of the first record number received so we can intelligently catch up when needed.
        if (!firstRecordNumberReceivedMap.contains(logfile)) {
          info("Received " + logfile + "@" + hostAddress + " first RN " + recordNumber)
          firstRecordNumberReceivedMap.put(logfile, recordNumber)
          firstEventReceived = true
        }

        val added = logRangeSet.addToRange(recordNumber)
        // The record has been added into the scanned range, meaning it hasn't been processed before.
        if (added) {
          pushMessageIntoPipeline(msg)

          // When the first event is received for a log, we may need to catch up on records before it.
          // Except don't do catch ups for record numbers of 1 or less.
          // Also avoid doing catch ups that immediately succeed the received event.
          // Finally, don't redo catchups that were done already.
          if (shouldRunCatchupQueries && firstEventReceived && recordNumber > 1 && !logRangeSet.isInside(recordNumber - 1) && didFinishCatchup(logfile, 0L)) {
            info("Prior events missing and catch up is done.  Initiating retroactive catch up for " +
              logfile + "@" + hostAddress)
            // Enqueue a new catchup task to do a full catch up scan.
            val newCatchUpTask = new QueryCatchupEventsTask(logfile)
            pendingQueryTasks.put(logfile, newCatchUpTask)
            WinEventExecutor.executor.submit(newCatchUpTask)
          }
        }
        // If it's been caught up then we should adjust our tracking.
        // The logRangeSet is too big.  Tighten the top range so we don't waste memory tracking a large range
        // that we can't catch up on anyway.
        else {
          // It is possible that the event log subscription is "ahead" of the catch up process since counting the
          // number of records, at the beginning of catch up, can take a while and in the meantime more logs are
          // loaded.  In this case, just checking if the logRangeSet is inside is not good enough.  We want to check
          // if the linear scan would actually get to it.  So scale the "hypotheticalCatchupWindowSize" depending on
          // the number of records.  It should still catch up.
          // The record number will be less than logRangeSet.getHighestRange but a little higher than numberOfRecords.
          // Hence multiply numberOfRecords by two, to see if it is almost high enough.
          val finishedCatchup = didFinishCatchup(logfile)
          // The record is already marked as received. While catch-up is unfinished or finished
          // under 5 s ago, and the highest tracked number is no more than recordNumber plus twice
          // the log's count (1000 if unknown), it is treated as a duplicate. Otherwise everything
          // above recordNumber is dropped from the set and the message is pushed anyway. Example:
          // count 1000, RN 5000, highest 9000 gives 9000 > 7000, so the set is trimmed to 5000.
          if ((!finishedCatchup) && logRangeSet.getHighestRange <= recordNumber + (numberOfRecordsMap.getOrElse(logfile, 1000L) * 2)) {
            info("Skipping " + logfile + "@" + hostAddress +
              " record number " + recordNumber + " as already received.  logRangeSet is " + logRangeSet)
          }
          else {
            val oldLogRangeSet = logRangeSet.toString
            logRangeSet.removeFromRange(recordNumber + 1, Long.MaxValue)
            val newLogRangeSet = logRangeSet.toString

            info("Adjusting " + logfile + "@" + hostAddress +
              " logRange at record number " + recordNumber + ".  old logRangeSet is too large at " +
              oldLogRangeSet + ".  new logRangeSet is " + newLogRangeSet)
            pushMessageIntoPipeline(msg)
          }
        }
      }
    })
  }

  /**
   * Looks up or adds a range set for the given logfile.  The range set tracks which record numbers have been received.
   * @param logfile The logfile being tracked.
   * @return LogRangeSet instance.
   */
  def getScannedLogRangeSet(logfile: String): LogRangeSet = {
    var result: LogRangeSet = null

    // result stays null if the guarded block does not run.
    syncExecuteIfNotStopped {
      val logRangeSet = scannedLogfileRangeSet.get(logfile) match {
        case Some(logRangeSet) => logRangeSet
        case _ =>
          info("New registered logfile " + logfile + "@" + hostAddress + " found.")
          val logRangeSet = new LogRangeSet()
          scannedLogfileRangeSet.put(logfile, logRangeSet)
          logRangeSet
      }
      result = logRangeSet
    }

    result
  }

  private def getSimpleField(mofString: String, fieldName: String): String = {
    val pstr = ("%s = ").format(fieldName)
    val start = mofString.indexOf(pstr)
    // A field at index 0 counts as missing. The value ends at ";\n" and loses its first and last
    // characters when quoted; for example Logfile = "Application";\n yields Application.
    if (start > 0) {
      val startIndex: Int = mofString.indexOf(pstr) + pstr.length
      val endIndex: Int = mofString.indexOf(";\n", startIndex)
      if (endIndex > 0) {
        val maybeQuoted = mofString.substring(startIndex, endIndex)
        if (maybeQuoted.charAt(0) == '"') {
          return maybeQuoted.substring(1, maybeQuoted.length - 1)
        } else {
          return maybeQuoted
        }
      }
    }

    info("Failed to parse field %s from %s".format(fieldName, mofString))
    null
  }

  def getSimpleFieldAsLong(mofString: String, fieldName: String): Long = {
    getSimpleField(mofString, fieldName).toLong
  }

  /**
   * To handle scenarios where records are deleted during scan, inflate the estimated value.
   *
   * @param baseNumber The base number.
   * @return The base number plus 10%.
   */
  def getInflatedValue(baseNumber: Long): Long = {
    (baseNumber * 11L) / 10L
  }

  protected def connect: Unit = {
    try {
      wmiSession = createNewWMISession(longerTimeout = true)
      blade.updateHealthStatusForIdentifier(windowsHostConnectionFailedTracker, isHealthy = true)
    } catch {
      case ex: Exception =>
        blade.updateHealthStatusForIdentifier(windowsHostConnectionFailedTracker, isHealthy = false)
        // The rethrow lets the caller's back-off retry the connection after the health status is
        // set.
        throw ex
    }
  }

  def getLogfileRanges: scala.collection.immutable.Map[String, LogRangeSet] = {
    scannedLogfileRangeSet.toMap
  }

  override def getPositionToSave: String = {
    // Sorting makes the saved position independent of map iteration order.
    scannedLogfileRangeSet.map(entry => "%s=%s".format(entry._1, entry._2.toString)).toSeq.sorted.mkString("&")
  }

  protected def isLogfileIncluded(logfile: String): Boolean = {
    // && binds before ||, so a base-set log is taken only when listed in logNames, even with
    // includeOthers.
    logNames.contains(logfile) ||
      !BASE_SET_LOG_FILES.contains(logfile) && includeOthers
  }

  /**
   * An interrupted thread counts as stopped. Catch-up tasks evaluate this on their own executor
   * thread.
   */
  override def running: Boolean = super.running && !Thread.currentThread.isInterrupted

  protected def createNewWMISession(longerTimeout: Boolean): WMISessionBase

  protected def checkConnectionAlive: Unit
}
