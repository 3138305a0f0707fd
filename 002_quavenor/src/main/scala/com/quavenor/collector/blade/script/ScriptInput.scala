/*
 * Runs an external command against a script file or inline script text and feeds each non-blank
 * line of the process's stdout and stderr into the input pipeline. In scheduled mode, start
 * registers the instance in BladeIdInput.map and installs a Quartz cron job keyed by the blade id;
 * triggerRun sets runScheduled, and safeRun, polling every 500 ms on its own thread, performs the
 * run. In oneOff mode safeRun performs a single run, then flushes and stops itself. Overlong runs
 * are handled by EnsureTimeoutTask on the blade's scheduled executor, which kills the process
 * through cleanUp and counts the overtime. The threads coordinate through atomic flags and the
 * current Process reference.
 */
package com.quavenor.collector.blade.script

import java.io.File
import java.util

import com.quavenor.collector.blade.Blade
import com.quavenor.collector.input._
import com.quavenor.collector.scheduler.QuartzScheduler
import com.quavenor.util.Util
import com.quavenor.util.time.TimeSource
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.quartz._
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicReference}

/**
 * Runs a script with the given commands, either on a cron schedule or once.
 *
 * @param commands The command (e.g. interpreter) used to run the script.
 * @param scriptFileOption Path to pre existing script file.  Takes precedence over the script option.
 * @param scriptOption The script to be executed when no scriptFileOption is given. Script is saved to a temporary file.
 * @param workingDirOption The working directory to run the script from.
 * @param cronExpression Quartz cron expression.
 * @param extensionOption Extension to use when creating the script file.
 * @param timeout  Timeout in millis on how long to wait for Process to finish.
 */
class ScriptInput(val blade: Blade
                  , val commands: Seq[String]
                  , val scriptFileOption: Option[File]
                  , val scriptOption: Option[String]
                  , val workingDirOption: Option[File]
                  , val cronExpression: String
                  , val extensionOption: Option[String]
                  , val timeout: Long = 0
                  , val oneOff: Boolean = false
                  , val params: List[String] = List.empty)
  extends MultilineStringInput with TimeSource {

  // Runs during construction, so an empty command list, a missing working directory or script
  // file, a negative timeout or (when not oneOff) an invalid cron expression makes the constructor
  // throw.
  validateParams()

  // 2MB max size on each stream
  private val MAX_BUFF_SIZE = 2 * 1024 * 1024

  /**
   * Set by triggerRun or EnsureTimeoutTask to request a run; safeRun clears it when each run ends,
   * whether it succeeded or failed.
   */
  private[script] val runScheduled = new AtomicBoolean(false)
  /**
   * True only while safeRun is preparing or executing a run; triggerRun reads it to choose between
   * queuing a run and arming a timeout check.
   */
  private val scriptRunning = new AtomicBoolean(false)
  /**
   * Guards scheduleTimeoutCheck so that at most one EnsureTimeoutTask is pending at a time.
   */
  private val timeoutCheckScheduled = new AtomicBoolean(false)
  /**
   * Thread that entered safeRun; cleanUp interrupts it so a blocked waitFor gives up.
   */
  private var executingThread: Thread = null
  /**
   * The same key is used to schedule the job in start and to delete it in stop.
   */
  private val jobKey = new JobKey("script", java.lang.Long.toString(blade.id))
  private val _overtimeCount = new AtomicInteger(0)
  private val _executeCount = new AtomicInteger(0)
  private val _scriptError = new AtomicBoolean(false)

  def overTimeCount: Int = _overtimeCount.get()
  def executeCount: Int = _executeCount.get()
  def scriptError: Boolean = _scriptError.get()

  /**
   * Holds a Process only while executeScriptFile is running, and null otherwise; releaseResource
   * may read it from the timeout thread.
   */
  private val _proc: AtomicReference[Process] = new AtomicReference[Process]()
  private def proc = { _proc.get() }
  private var outConsumer: InputStreamLineConsumer = null
  private var errConsumer: InputStreamLineConsumer = null

  /**
   * Used for log text. With commands Seq("bash"), a script file /tmp/a.sh and no params it gives
   * "bash /tmp/a.sh " with a trailing space; with inline script text the text itself is included,
   * and the result is cut to 256 characters.
   */
  def commandToRun: String = {
    val canonicalPath = scriptFileOption match {
      case Some(file) => file.getCanonicalPath
      case None => scriptOption match {
        case Some(script) => script
        case None => ""
      }
    }
    ("%s %s %s".format(commands.mkString(" "), canonicalPath, params.mkString(" "))).slice(0, 256)
  }

  override def start {
    if (oneOff)
      throw new IllegalStateException("don't call start with oneOff being true")

    if (_running.compareAndSet(false, true)) {
      info(s"Start input ${name}")
      onStatsAvailable(InputStarted)

      // Keyed by the same blade id string that is put into the job data below.
      BladeIdInput.map.put(java.lang.Long.toString(blade.id), this)

      val job = JobBuilder.newJob(classOf[TriggerScheduleJob])
        .withIdentity(jobKey)
        .usingJobData("bladeId", java.lang.Long.toString(blade.id)).build()

      val trigger = TriggerBuilder
        .newTrigger()
        .withIdentity("script", java.lang.Long.toString(blade.id))
        .startNow()
        .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
        .build()

      // The trigger fires once right away and then follows the cron expression.
      QuartzScheduler.scheduler.scheduleJob(job, trigger)
    }
  }

  override def stop {
    if (oneOff)
      throw new IllegalStateException("don't call stop with oneOff being true")

    // A failure to delete the job is only logged, so deregistration and process cleanup still
    // happen.
    try {
      QuartzScheduler.scheduler.deleteJob(jobKey)
    } catch {
      case e: Throwable => warn(e, "failed to delete scheduled job")
    }

    BladeIdInput.map.remove(java.lang.Long.toString(blade.id))
    cleanUp()
    super.stop
  }

  private def validateParams() {
    if (commands.isEmpty) {
      throw new IllegalArgumentException("commands can not be empty")
    }

    workingDirOption match {
      case Some(dir) =>
        if (!dir.exists() || !dir.isDirectory) {
          throw new IllegalArgumentException("Working dir %s does not exist".format(dir.getName))
        }
      case None => Util.noop
    }

    scriptFileOption match {
      case Some(file) =>
        if (!file.exists() || !file.isFile) {
          throw new IllegalArgumentException("%s must exist.".format(file.getName))
        }
      case None => Util.noop
    }

    if (timeout < 0) {
      throw new IllegalArgumentException("timeout can not be a negative number")
    }

    if (!oneOff)
      CronExpression.validateExpression(cronExpression)
  }

  override def equals(that: Any) = that match {
    case _: ScriptInput =>
      commands == that.asInstanceOf[ScriptInput].commands &&
        scriptFileOption == that.asInstanceOf[ScriptInput].scriptFileOption &&
        scriptOption == that.asInstanceOf[ScriptInput].scriptOption &&
        workingDirOption == that.asInstanceOf[ScriptInput].workingDirOption &&
        cronExpression == that.asInstanceOf[ScriptInput].cronExpression &&
        timeout == that.asInstanceOf[ScriptInput].timeout &&
        extensionOption == that.asInstanceOf[ScriptInput].extensionOption &&
        oneOff == that.asInstanceOf[ScriptInput].oneOff
    case _ => false
  }

  override def hashCode() = {
    val cb = new HashCodeBuilder()
      .append(commands.mkString(" "))
      .append(scriptOption.getOrElse(""))
      .append(cronExpression)
      .append(timeout)
    // Optional fields are appended only when present; every hashed field is also compared in
    // equals.
    scriptFileOption.foreach(cb.append(_))
    workingDirOption.foreach(cb.append(_))
    extensionOption.foreach(cb.append(_))
    cb.toHashCode
  }

  def category: String = "script"

  /**
   * Called from stop and from EnsureTimeoutTask on the executor thread. The interrupt ends a
   * blocked waitFor with InterruptedException, which safeRun logs as a timeout.
   */
  private def cleanUp() {
    info("Destroying the still running process...")
    releaseResource()
    info("Process killed....")

    // interrupt executing task if necessary
    if (executingThread != null && executingThread.isAlive())
      executingThread.interrupt()
  }

  private def releaseResource(): Unit = {
    try {
      if (proc != null) {
        proc.destroy() // however it doesn't guarantee to terminate the process.
      }
    }
    catch {
      case e: Throwable => warn(e, "failed to kill the running process")
    }

    try {
      // The consumers are null until the first run, so these calls can throw; anything thrown is
      // ignored.
      outConsumer.stop
    } catch {case ignore: Throwable => Util.noop}

    try {
      errConsumer.stop
    } catch {case ignore: Throwable => Util.noop}
  }

  /**
   * Builds the argument list as commands, then the script's canonical path if given, then params;
   * for example Seq("python","-u"), /s/x.py and List("a") give python -u /s/x.py a. Returns the
   * process exit code.
   */
  def executeScriptFile(scriptFileOpt: Option[File], workingDirOpt: Option[File], deleteAfter: Boolean = false): Int = {
    try {
      val processParams: util.ArrayList[String] = new util.ArrayList[String]()
      commands.foreach(x => processParams.add(x))
      scriptFileOpt.foreach(scriptFile => processParams.add(scriptFile.getCanonicalPath))
      params.foreach(x => processParams.add(x))
      val pb: ProcessBuilder = new ProcessBuilder(processParams)
      workingDirOpt match {
        case Some(dir) =>
          pb.directory(dir)
        case None => Util.noop
      }

      _proc.set(pb.start())

      // Each stream is wrapped with a bound of MAX_BUFF_SIZE.
      val scriptOut = new BoundedBufferInputStream(proc.getInputStream, MAX_BUFF_SIZE)
      val scriptErr = new BoundedBufferInputStream(proc.getErrorStream, MAX_BUFF_SIZE)

      outConsumer = new InputStreamLineConsumer("scriptOut", scriptOut, {
        line => try {
          if (line.trim.nonEmpty) pipeline << line
        } catch {
          case e: Throwable => Util.noop
        }
      })
      // Every stderr line is logged as a warning, including blank ones, but only non-blank lines
      // reach the pipeline.
      errConsumer = new InputStreamLineConsumer("scriptErr", scriptErr, {
        line => try {
          if (line.trim.nonEmpty) pipeline << line
        } catch {
          case e: Throwable => Util.noop
        }
        warn(s"Error in executing script: $line")
      })

      outConsumer.start()
      errConsumer.start()

      // The exit code is returned only after both consumers have drained, so all output has
      // reached the pipeline first.
      val exitCode = proc.waitFor()
      outConsumer.waitTillFinish()
      errConsumer.waitTillFinish()
      exitCode
    }
    finally {
      releaseResource()
      _proc.set(null)
      if (deleteAfter) scriptFileOpt.foreach(f => f.delete())
    }
  }

  def safeRun {
    // save the executing thread so that we can be interrupted by others.
    executingThread = Thread.currentThread()

    while (running) {
      if (runScheduled.get()) {
        try {
          _executeCount.getAndIncrement()
          info("Start to execute script '%s'".format(commandToRun))

          // Inline script text is written to a temp file whose prefix is the blade name with "/"
          // replaced by "_", with the extension prefixed by a dot ("sh" becomes ".sh") or an empty
          // suffix if no extension is given.
          val fileBeExecutedOpt: Option[File] = scriptFileOption match {
            case Some(file) => scriptFileOption
            case None => scriptOption match {
              case Some(script) =>
                val file: File = File.createTempFile(
                  blade.name.replaceAll("/", "_") + "-"
                  , extensionOption.map(ext => ".%s".format(ext)).mkString
                  , new File(System.getProperty("java.io.tmpdir")))
                FileUtils.writeStringToFile(file, script, Charset.defaultCharset())
                file.setExecutable(true)
                Some(file)
              // With neither a file nor a script, only the commands and params are run.
              case None => None
            }
          }

          scriptRunning.set(true)
          // A oneOff run arms its timeout before starting; scheduled runs arm one only when
          // triggerRun finds the previous run still going.
          if (oneOff && timeout > 0) {
            scheduleTimeoutCheck()
          }
          // Only the temp file created above is deleted; a file the caller supplied is kept.
          val retVal = executeScriptFile(fileBeExecutedOpt, workingDirOption, deleteAfter = scriptFileOption.isEmpty)
          _scriptError.set(retVal != 0)
          info(s"Script '${commandToRun}' returned with ${retVal}")
        } catch {
          // Arises from the interrupt in cleanUp; scriptError is left as it was.
          case e: InterruptedException => warn(s"Script '${commandToRun}' failed to finish within timeout")
          case e: Throwable =>
            _scriptError.set(true)
            warn(e, s"Script '${commandToRun}' failed to start")
        } finally {
          scriptRunning.set(false)
          runScheduled.set(false)
          // A oneOff input ends after its single run by flushing buffered lines, stopping the
          // boundary detector and leaving the loop.
          if (oneOff) {
            flush
            _boundaryDetector.stop
            running = false
          }
        }
      } else sleep(500)
    }
  }

  def name: String = blade.name

  /**
   * callback from quartz
   */
  def triggerRun {
    // While a run is in progress, a new fire does not queue another run; it arms a timeout check
    // instead, so fires do not pile up.
    if (!scriptRunning.get()) {
      runScheduled.set(true)
    } else {
      scheduleTimeoutCheck()
    }
  }

  /*
   * only schedule the task once for all the timeout events until
   * the previous timeout check task kicks in.
   */
  private def scheduleTimeoutCheck() {
    if (timeoutCheckScheduled.compareAndSet(false, true)) {
      info(s"Script '${commandToRun}' didn't finish when next run is up..... ")
      blade.getScheduledExecutorService match {
        case Some(scheduledExecutorService) =>
          scheduledExecutorService.schedule(new EnsureTimeoutTask(), timeout, TimeUnit.MILLISECONDS)
        case None =>
          // Thrown to the caller of scheduleTimeoutCheck, which is triggerRun or safeRun.
          throw new IllegalStateException("scheduledExecutorService must be set.")
      }
    }
  }

  /**
   * Kills a run that is still going when the delay expires, counts it as overtime, then allows a
   * new check to be armed.
   */
  class EnsureTimeoutTask extends Runnable {
    def run() {
      if (scriptRunning.get()) {
        cleanUp
        _overtimeCount.getAndIncrement()
      }

      timeoutCheckScheduled.set(false)

      // With timeout 0 the task runs with no delay, kills the overlapping run, waits up to 15 ×
      // 200 ms = 3 s for safeRun to clear runScheduled, then requests the missed run.
      if (timeout == 0) {
        // we need to kill so that we can start over; we give it 3 seconds to die
        var waitCount = 0
        while (runScheduled.get() && waitCount < 15) {
          sleep(200)
          waitCount += 1
        }
        runScheduled.set(true)
      }
    }
  }
}
