/*
 * Watches a JSON description of sources and pushes it to the registration manager from a
 * background thread whenever its content changes. The safeRun loop calls doSync after each sleep
 * interval while the running flag is set and the sync mode is Json. doSync compares the
 * implementer's modification time with the last synced one and uploads the regenerated JSON only
 * when its text differs from the last upload. start and stop flip that shared flag and manage the
 * single worker thread, while the companion object picks a directory- or file-based implementation
 * and offers read, merge and render helpers.
 */
package com.quavenor.collector

import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.collector.auth.{CollectorRegistrationManager, UpdateFailedException}
import com.quavenor.collector.rest.UnacceptableResponseException
import com.quavenor.interchange.collector.SyncMode
import com.quavenor.scala.collector.Collector.MAIN_CREDENTIAL_ALIAS
import com.quavenor.util.lifecycle.SafeRunnable
import org.apache.commons.io.FileUtils
import org.json4s.JValue
import org.json4s.JsonAST.JObject
import org.json4s.native.JsonMethods._

trait JsonSyncManager extends JsonSyncModeListener with SafeRunnable {
  private val waitingTimeBeforeStopThread = CollectorProperties.JsonSyncManagerWaitTimeBeforeStopMillis.get
  private val waitingTimeAfterFailedToSyncBlades = CollectorProperties.JsonSyncManagerWaitTimeAfterFailureMillis.get
  private val jsonSyncSleepTime = CollectorProperties.JsonSyncManagerSleepTimeMillis.get
  val registrationManager: CollectorRegistrationManager
  private val running: AtomicBoolean = new AtomicBoolean(false)
  private var thread: Option[Thread] = None
  /**
   * Starts at 0, so the first doSync regenerates the JSON unless lastModifiedTime also returns 0.
   */
  private var mtimeForLastSync: Long = 0

  def generateSourceJson(): String
  def lastModifiedTime: Long

  private var lastKnownContent: Option[String] = None

  private def updateSourcesAccordingToJson(sources: String) {
    try {
      registrationManager.synchronizeSources(MAIN_CREDENTIAL_ALIAS, sources)
    } catch {
      case u: UnacceptableResponseException =>
        warn(s"Unable to update sources ${u.result.statusCode}. Result: ${u.result.contents}")
        // The rethrown UpdateFailedException reaches the generic Exception handler in safeRun,
        // which triggers the retry delay.
        throw new UpdateFailedException(" * Could not synchronize sources")
    }
  }

  def doSync() {
    val jsonFileModifiedTime = lastModifiedTime

    if (mtimeForLastSync != jsonFileModifiedTime) {
      val sources = generateSourceJson()
      // A touched but unedited source skips the upload, and mtimeForLastSync is left unchanged, so
      // the JSON is regenerated on every poll until its content actually changes.
      if (lastKnownContent.contains(sources)) {
        debug(s"Skipping update of JSON file since content has not changed. File mtime: $jsonFileModifiedTime," +
          s"MTime during last sync: $mtimeForLastSync," +
          s"Content size: ${sources.length}.")
      }
      else {
        updateSourcesAccordingToJson(sources)
        // Both markers are updated only after a successful upload, so a failed sync is retried on
        // the next loop.
        lastKnownContent = Some(sources)
        mtimeForLastSync = jsonFileModifiedTime
        info("Sources successfully synchronized")
      }
    }
  }

  def safeRun {
    // The flag is only checked between iterations, so stop takes effect once the current sleep has
    // finished.
    while(running.get()) {
      if (jsonSyncMode == SyncMode.Json) {
        try {
          doSync()
        } catch {
          case e: Exception =>
          warn(e, s" * Could not synchronize blade. Waiting ${waitingTimeAfterFailedToSyncBlades / 1000L} seconds to retry")
          // A failure delays the next attempt by this wait plus the regular sleep below.
          Thread.sleep(waitingTimeAfterFailedToSyncBlades)
        }
      }
      Thread.sleep(jsonSyncSleepTime)
    }
  }

  def start() {
    // compareAndSet makes a second start while running create no extra thread.
    if (running.compareAndSet(false, true)) {
      thread = Some(new Thread(this, "JsonSync Manager"))
      thread.foreach{t =>
        t.start()
        info(s"Start a thread ${t.getName} to monitor the updates in the json file")
      }
    }
  }

  def stop(waitForEnd: Boolean) {
    if (running.compareAndSet(true, false) && waitForEnd) {
      thread.foreach{t =>
        // The join is bounded, so the thread may still be alive when this returns; with waitForEnd
        // false, only the flag is cleared.
        t.join(waitingTimeBeforeStopThread)
        info(s"Stop the thread ${t.getName} which monitors the updates in the json file")
      }
    }
  }
}

case class FileContentAndPath(content: String, absolutePath: String)

object JsonSyncManager {
  /**
   * The check ignores case, so "a.JSON" also matches.
   */
  def isJson(file: File) = file.getName.toLowerCase.endsWith(".json")

  def apply(nameOfJsonFile: String, registrationManager: CollectorRegistrationManager): JsonSyncManager = {
    val file = new File(nameOfJsonFile)
    // Any path that is not an existing directory, including a missing one, gets the single-file
    // manager.
    if (file.isDirectory) {
      new JsonPathSyncManager(file, registrationManager)
    } else {
      new JsonFileSyncManager(file, registrationManager)
    }
  }

  def mergeIndividualJsons(contentAndFileName: List[FileContentAndPath]): JObject = {
    BladeSyncDirectorySerializer.mergeJsonIntoAJObject(contentAndFileName)
  }

  def renderJson(json: JValue): String = {
    pretty(render(json))
  }

  def readContentFromFile(file: File): FileContentAndPath = {
    try {
      // The file is decoded with the platform default charset.
      FileContentAndPath(FileUtils.readFileToString(file, Charset.defaultCharset()), file.getAbsolutePath)
    } catch {
      case e: Exception =>
        throw new UpdateFailedException(s" * Failed to read the content of json file $file", e)
    }
  }
}
