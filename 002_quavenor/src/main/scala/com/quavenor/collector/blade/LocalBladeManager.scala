/*
 * Keeps the collector's blades alive across restarts by writing each one to a local JSON
 * repository and rebuilding them from it. setLocalBladeRepository must be called before
 * localPersist, ensureDirectories or localConfigure, because all of them rely on the repository
 * fields. startImpl schedules three recurring jobs: a frequent primary save, a slower fallback
 * save to ".fallback.json" copies, and usage-stat logging. stopImpl cancels those jobs and runs
 * one last save of each kind. On load, a blade whose primary file cannot be parsed is rebuilt from
 * its fallback copy, and blades that are resource users are added to or removed from the CPU
 * monitor as they are configured.
 */
package com.quavenor.collector.blade

import java.io._
import java.nio.file.Files
import java.util.concurrent.{ScheduledFuture, TimeUnit}

import com.fasterxml.jackson.databind.ObjectMapper
import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.RemoteConfiguration
import com.quavenor.collector.blade.forwarding.SinkPipelineDirectorySaver
import com.quavenor.collector.input.MessageGroup
import com.quavenor.collector.monitoring.{CollectorUsageLogger, ResourceUser}
import com.quavenor.interchange.collector.v1.{BladeHealthStatuses, BladeIdWithHeartbeatStatus}
import com.quavenor.interchange.types.SourceId
import org.apache.avro.Schema.Type
import org.digitalresearch.avrox.util.ListArray
import com.quavenor.util.io.CollectorFileUtil
import com.quavenor.util.pipeline.{ExecutorServiceProcessor, Pipeline}
import com.quavenor.util.time.TimeConstants._
import resource._

import scala.collection.mutable.ListBuffer
import scala.io.Source

class LocalBladeManager(override val context: LocalBladeContext = new LocalBladeContext) extends BladeManager(context) with DynamicProperties with WinEventBladeMigration {
  type T = Blade

  /**
   * Each property is read once, when the object is built, and converted from seconds to
   * milliseconds: the default of 1 becomes 1000 ms. Changes made through the setters take effect
   * only at the next startImpl, because scheduling reads the current value at that point.
   */
  private var saveInterval = dynamicLongProperty("bladeManager.localPersist.interval.sec", 1L).get * 1.secondsAsMs
  private var fallbackSaveInterval = dynamicLongProperty("bladeManager.fallback.localPersist.interval.sec", 60L).get * 1.secondsAsMs
  private val statsInterval = dynamicLongProperty("bladeManager.stats.interval.sec", 10*60).get * 1.secondsAsMs

  private var saveFuture: ScheduledFuture[_] = null
  private var fallbackSaveFuture: ScheduledFuture[_] = null
  private var statsFuture: ScheduledFuture[_] = null

  var sinkSaverOpt: Option[SinkPipelineDirectorySaver] = None

  var localBladeRepository: File = null
  var localSinkRepository: File = null

  /**
   * Both pipelines use the same thread-pool settings from the remote configuration and differ only
   * in processor name. Each one hands its messages to its own executor processor before they reach
   * the given downstream pipeline.
   */
  def setPipelines(logCollectorPipeline: Pipeline[MessageGroup], metricsCollectorPipeline: Pipeline[MessageGroup], configuration: RemoteConfiguration) {
    this.logCollectorPipeline.connect(
      new ExecutorServiceProcessor(
        configuration.getInt("message.threadpool.queueSize", 128),
        configuration.getInt("message.threadpool.minThreads", 2),
        configuration.getInt("message.threadpool.maxThreads", 10),
        configuration.getLong("message.threadpool.keepAlive", 60000),
        "LogMessageProcessor", 2.minutesAsMs,
        allowCoreThreadTimeOut = true
      ),
      logCollectorPipeline)
    this.metricsCollectorPipeline.connect(
      new ExecutorServiceProcessor(
        configuration.getInt("message.threadpool.queueSize", 128),
        configuration.getInt("message.threadpool.minThreads", 2),
        configuration.getInt("message.threadpool.maxThreads", 10),
        configuration.getLong("message.threadpool.keepAlive", 60000),
        "MetricsMessageProcessor", 2.minutesAsMs,
        allowCoreThreadTimeOut = true
      ),
      metricsCollectorPipeline)
  }

  /**
   * The sink directory is always the "sinks" subfolder of the blade repository, so setting one
   * also fixes the other.
   */
  def setLocalBladeRepository(localBladeRepository: File) {
    this.localBladeRepository = localBladeRepository
    this.localSinkRepository = new File(localBladeRepository, "sinks")
  }

  /**
   * Values under 1000 ms are logged and ignored, so the previous interval stays in force.
   */
  def setSaveInterval(saveIntervalMs: Long) {
    if (saveIntervalMs < 1.secondsAsMs) {
      warn("Invalid blade save interval: " + saveIntervalMs)
    } else {
      saveInterval = saveIntervalMs
    }
  }

  /**
   * For example, 30000 logs "30s" and keeps the old value, because the minimum is 60000 ms.
   */
  def setFallbackSaveInterval(fallbackSaveIntervalMs: Long) {
    if (fallbackSaveIntervalMs < 1.minutesAsMs) {
      warn("Invalid fallback blade save interval (minimum is 60s): " + fallbackSaveIntervalMs / 1000 + "s")
    } else {
      fallbackSaveInterval = fallbackSaveIntervalMs
    }
  }

  override def bladesConfigured(newBlades: List[Blade], oldBlades: List[Blade], bladesRestarted: List[Blade]) {
    super.bladesConfigured(newBlades, oldBlades, bladesRestarted)

    // Only the primary "<id>.json" file of a removed blade is deleted here. A failed delete is
    // only logged.
    oldBlades foreach { blade =>
      val localBladeFile = new File(localBladeRepository, new SourceId(blade.id) + ".json")
      if (localBladeFile.exists()) {
        if (!localBladeFile.delete()) {
          warn(s"Could not delete local blade file for ${new SourceId(blade.id)} - ${blade.name}")
        }
      }
    }

    newBlades.foreach { bladeAdded =>
      context.cpuMonitor.foreach {
        case cpuMonitor =>
          bladeAdded match {
            // Only blades that are ResourceUsers are tracked, and nothing is tracked when the
            // context has no CPU monitor.
            case newUser: ResourceUser =>
              cpuMonitor += newUser
            case _ =>
          }
      }
    }

    oldBlades.foreach {  bladeRemoved =>
      context.cpuMonitor.foreach {
        case cpuMonitor =>
          bladeRemoved match {
            case newUser: ResourceUser =>
              cpuMonitor -= newUser
            case _ =>
          }
      }
    }
  }

  override def startImpl() {
    // Without a scheduled executor in the context, no jobs are scheduled and the futures stay
    // null, which is why stopImpl checks each one for null.
    context.scheduledExecutorOption.foreach { scheduledExecutor =>
      saveFuture = scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
        def run() {
          saveBlades()
        }
      }, saveInterval, saveInterval, TimeUnit.MILLISECONDS)
      fallbackSaveFuture = scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
        def run() {
          saveBlades(isFallback = true)
        }
      }, fallbackSaveInterval, fallbackSaveInterval, TimeUnit.MILLISECONDS)
      statsFuture = scheduledExecutor.scheduleWithFixedDelay(new Runnable() {
        def run() {
          logSourceStats()
        }
      }, statsInterval, statsInterval, TimeUnit.MILLISECONDS)
    }
  }

  /**
   * The final saves run after cancellation, so both the primary and fallback copies reflect the
   * state at shutdown.
   */
  override def stopImpl() {
    if (saveFuture != null)
      saveFuture.cancel(true)
    if (fallbackSaveFuture != null)
      fallbackSaveFuture.cancel(true)
    if (statsFuture != null)
      statsFuture.cancel(true)

    saveBlades()
    saveBlades(isFallback = true)
  }

  /**
   * Runs f while the manager is stopped, which also triggers stopImpl's final save. It restarts
   * only if the manager was running before, so a stopped manager stays stopped.
   */
  def changeState(f: => Unit) {
    val wasRunning = running
    stop
    f
    if (wasRunning) {
      start
    }
  }

  /**
   * The list is created with capacity equal to the blade count, then filled in iteration order.
   */
  def getBladeIdList: ListArray[Long] = {
    val bladeList = new ListArray[Long](blades.size, Type.LONG)
    for (blade <- blades) {
      bladeList.add(blade.id)
    }
    bladeList
  }

  def getBladeHeartbeats(): ListArray[BladeIdWithHeartbeatStatus] = {
    getBladeHeartbeats(blades)
  }

  def getAndClearBladeHealthStatues: ListArray[BladeHealthStatuses] = {
    context.localBladeHealthStatusManager.getAndClearBladeHealthStatuses
  }

  /**
   * mkdir creates only one level, so the repository's parent must already exist. The blade
   * repository is created first because the sink directory sits inside it.
   */
  def ensureDirectories() {
    if (!localBladeRepository.exists() && !localBladeRepository.mkdir()) {
      throw new IllegalStateException("Could not create local blade repository '" + localBladeRepository + "'")
    }
    if (!localSinkRepository.exists() && !localSinkRepository.mkdir()) {
      throw new IllegalStateException("Could not create local sink repository '" + localSinkRepository + "'")
    }
  }

  /**
   * Stores blades on local disk. Before performing persistence of blades, it verifies if the directories are created
   * or not. If not, it will create new ones.
   *
   * In case of any exception, it deletes new files it creates.
   */
  def localPersist(bladesToPersist: Iterable[Blade] = blades, isFallback: Boolean = false) {
    if (localBladeRepository != null) {
      ensureDirectories()

      // for each blade, write it to a temporary file and move that file atomically over the destination file,
      // so only one blade file will be lost in worst case
      val mapper = new ObjectMapper
      // The temporary name carries the calling thread's id. This keeps the scheduled primary save,
      // the fallback save and a stop-time save from writing the same temporary file.
      for (blade <- bladesToPersist) {
        val fileSuffix = if (isFallback) LocalBladeManager.LocalBladeFallbackSaveFileSuffix else ""
        val newFile = new File(localBladeRepository, new SourceId(blade.id) + fileSuffix + ".json.new." + Thread.currentThread().getId)
        val destFile = new File(localBladeRepository, new SourceId(blade.id) + fileSuffix + ".json")
        try {
          mapper.writeValue(newFile, blade.toLocalConfiguration)
          CollectorFileUtil.moveFileAtomically(newFile, destFile)
        }
        finally {
          if (newFile.exists()) {
            newFile.delete()
          }
        }
      }
    }
  }

  /**
   * The file is read as characters, and up to byteCount of them are logged as uppercase hex codes
   * next to the file's modification time, to help diagnose a file that would not parse. Failures
   * are logged, never thrown.
   */
  private def dumpInitialBytes(filePath: String, byteCount: Int = 50) {
    val file = new File(filePath)
    try {
      for (in <- managed(Files.newInputStream(file.toPath));
           buffSrc <- managed(Source.fromInputStream(in))) {
        val content = buffSrc.take(byteCount).map(_.toInt.toHexString.toUpperCase).mkString(" ")
        info(s"Initial bytes of $filePath (${file.lastModified()}): $content")
      }
    } catch {
      case e: Exception =>
        error(e, "Error inspecting blade file")
    }
  }

  /**
   * reads blade file from local repository
   *
   * @param bladeFile blade file pointer
   * @param mapper Object Mapper for reading file
   * @param blades List of current blades
   */
  def configureFromBladeFile(bladeFile: File, mapper: ObjectMapper, blades: ListBuffer[Blade]): Unit = {
    // The blade is registered and added to the caller's buffer only after parsing and local
    // configuration succeed. A parse failure throws before either step, so nothing half-built is
    // kept.
    for (in <- managed(new FileReader(bladeFile))) {
      val jsonObject = mapper.readTree(in)
      val blade = Blade(context, jsonObject, logCollectorPipeline, metricsCollectorPipeline, null)
      blade.localConfigure(jsonObject)
      registerBlade(blade)
      blades += blade
    }
  }

  /**
   * Loads sinks, reads blade file from local repository.
   * If original blade file is corrupted, then tries to read fallback file(which is a copy of original file)
   */
  def localConfigure {
    if (localBladeRepository == null || !localBladeRepository.exists()) {
      throw new IllegalArgumentException("Invalid local blade repository " + localBladeRepository)
    }

    loadSinks()

    // Existing blades are cleared before loading, so the repository contents fully replace the
    // current set.
    clearBlades()
    val mapper = new ObjectMapper
    val blades = ListBuffer[Blade]()
    for (bladeFile <- localBladeRepository.listFiles()) {
      // Fallback copies are skipped here and read only when their primary file fails to load.
      if (bladeFile.getName.endsWith(".json") && !bladeFile.getName.endsWith(LocalBladeManager.LocalBladeFallbackSaveFileSuffix + ".json")) {
        // The prefix is the name up to the first dot: "abc.json" gives "abc", so the fallback
        // looked up is "abc.fallback.json".
        val filePrefix = bladeFile.getName.split("\\.")(0)
        try {
          configureFromBladeFile(bladeFile, mapper, blades)
        } catch {
          case e: Exception =>
            dumpInitialBytes(bladeFile.getAbsolutePath)
            val fallbackBladeFile = new File(localBladeRepository, filePrefix + LocalBladeManager.LocalBladeFallbackSaveFileSuffix + ".json")
            warn(e, s"Could not read locally stored blade file ${bladeFile.getName}, will read fallback file ${fallbackBladeFile.getName}")
            if (fallbackBladeFile.exists() && fallbackBladeFile.isFile) {
              try {
                configureFromBladeFile(fallbackBladeFile, mapper, blades)
              } catch {
                case e: Exception =>
                  dumpInitialBytes(fallbackBladeFile.getAbsolutePath)
                  error(e, "Could not read locally stored fallback blade " + fallbackBladeFile.getName + " at " + localBladeRepository)
              }
            }
            else {
              error("Could not find locally stored fallback blade " + fallbackBladeFile.getName + " at " + localBladeRepository)
            }
        }
      }
    }

    // The old-blade list is empty, so no local files are deleted and no monitor entries are
    // removed during a reload.
    bladesConfigured(blades.toList, List.empty, List.empty)
  }

  /**
   * Tries to parse FileAlreadyExistsException and extract the name of the json file that caused it.
   * Returns true for such an exception, false otherwise.
   *
   * @param e incoming Exception
   */
  def deleteFileIfExists(e: Exception): Boolean = {
    // Returns true only when the exception's string form starts with that exact class name
    // followed by a colon, and false for any other exception.
    val exception = e.toString.split(":")(0)
    if (exception == "java.nio.file.FileAlreadyExistsException") {
      val pattern = """-> (.*\.json)""".r
      var fileName = e.toString.split("-> ").lift(1).getOrElse("")
      fileName = fileName.split(": ")(0)
      val truncatedFile = new File(fileName)
      true

    } else false
  }

  /**
   * Saves blades and sinks in local repository.
   * Errors while saving sinks are logged and passed to deleteFileIfExists.
   */
  def saveBlades(isFallback: Boolean = false) {
    // Blade errors are caught separately, so sinks are still saved even when blade persistence
    // fails.
    try {
      localPersist(blades, isFallback)
    } catch {
      case e: Exception =>
        error(e, s"Unable to save blades into $localBladeRepository")
    }
    // persist sinks
    sinkSaverOpt.foreach { sinkSaver =>
      try {
        ensureDirectories()
        sinkSaver.save(localSinkRepository)
      } catch {
        case e: Exception =>
          error(e, s"Unable to save sinks into $localSinkRepository")
          deleteFileIfExists(e)
      }
    }
  }

  /**
   * loads sinks from local repository
   */
  def loadSinks() {
    // load sinks
    sinkSaverOpt.foreach { sinkSaver =>
      // A load failure is logged rather than thrown, so localConfigure goes on to load blades even
      // without sinks.
      try {
        ensureDirectories()
        sinkSaver.load(localSinkRepository)
      } catch {
        case e: Exception =>
          error(e, "Unable to load sink configurations from " + localSinkRepository)
      }
    }
  }

  private def logSourceStats() {
    // Writes one usage-log line per blade, each with the blade's name, its formatted source id and
    // its stats.
    for ((sourceId, bladeName, stats) <- getUsageStats) {
      CollectorUsageLogger.log(s"sourceName = $bladeName, sourceId = ${new SourceId(sourceId.id)}, $stats")
    }
  }
}

object LocalBladeManager {
  /**
   * Inserted before ".json" in both primary-save and lookup names, so a blade's fallback copy is
   * "<id>.fallback.json".
   */
  val LocalBladeFallbackSaveFileSuffix = ".fallback"
}
