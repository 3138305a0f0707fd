package com.quavenor.collector.blade

import java.util.concurrent.atomic.{AtomicLong, AtomicInteger, AtomicBoolean, AtomicReference}
import java.util.concurrent.{TimeUnit, Future}

import com.quavenor.interchange.types.SourceId
import com.quavenor.util.Util.noop
import com.quavenor.util.concurrent.ScheduledThreadPoolVariableRateExecutor
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.Pipeline
import com.quavenor.util.time.TimeSource

/**
 * BladeScanner implements directory scanning by delegating to the "scanDirectoryImpl" method and then pushes
 * the result returned by it to the "pipeline".
 *
 * @param   bladeId		Source ID for the local directory source.
 */
abstract class BladeScanner[T](val bladeId: Long, var initialScanInterval: Long, consistentScanInterval: Boolean = false)
  extends Logging
  with TimeSource {

  var scannerExecutor: ScheduledThreadPoolVariableRateExecutor = null

  protected val configLock = new Object

  /**
    * When a scan takes longer than this (in ms) warn about it.
    */
  protected def longScanThreshold: Long

  /**
    * Invoked at the end of each scanner loop. Can be used by subclasses to perform
    * cleanup/accounting at the end of each scan.
    */
  protected def onScannerLoopCompletion(): Unit = noop()

  /**
    * Pipeline downstream of scanner. Generally represents ingestion flow that sends data to cloud.
    */
  private var pipeline: Pipeline[T] = null

  /**
    * Atomic reference to a future. This future is populated either:
    *   1) At time of start, or
    *   2) After reload
    *
    *   It is set to None when a reload begins, and populated again when the reload finishes, representing
    *   the new state of the world as per the reloaded config.
    */
  private val currentFuture = new AtomicReference[Option[Future[_]]](None)

  protected def defaultInterval = 2000l

  /**
    * Interval between directory scans in milliseconds.
    */
  protected[blade] def scanInterval = configLock.synchronized {overridenInterval.get() getOrElse initialScanInterval}

  private val _running: AtomicBoolean = new AtomicBoolean(false)
  def running = _running.get()

  private val _scanning: AtomicBoolean = new AtomicBoolean(false)

  /**
   * @return Whether we are in the middle of a scan iteration
   */
  def scanning = _scanning.get()

  private val _scanNumber: AtomicInteger = new AtomicInteger(0)

  /**
   * @return The number of the current scan iteration
   */
  def scanNumber = _scanNumber.get()

  private val _lastScan: AtomicLong = new AtomicLong(0)
  private val _lastScanDuration: AtomicLong = new AtomicLong(0)
  
  def start: Unit = {
    debug("Attemping to start scanner for blade " + new SourceId(bladeId))

    // compareAndSet makes repeated start calls do nothing after the first.
    if (_running.compareAndSet(false, true)) {
      info("Starting scanner for blade " + new SourceId(bladeId))

      // One thread, so scan iterations never overlap.
      scannerExecutor = new ScheduledThreadPoolVariableRateExecutor(1, ScannerThreadFactory.getThreadFactory(bladeId))

      startScannerLoop()
    }
  }

  private def getDelay(): Long = {
    if (consistentScanInterval) {
      // With a 2000 ms interval, a 500 ms scan gives a 1500 ms delay. A 2500 ms scan goes negative
      // and is clamped to 0, so the next scan starts at once.
      var delay = scanInterval - _lastScanDuration.get()
      if (delay < 0) delay = 0
      delay
    } else
      scanInterval
  }
  private def startScannerLoop(): Unit = {
    // The loop is kept only while no future is held. Before start the executor is null,
    // Option gives None and nothing is scheduled.
    val scheduled: Option[Future[_]] = Option(scannerExecutor)
      .map(x => {
      info(s"Starting scanner loop for source ${new SourceId(bladeId)}...")

      // The initial delay of 0 makes the first scan run as soon as the loop is scheduled.
      x.scheduleWithVariableDelay(0, getDelay, TimeUnit.MILLISECONDS, () => {
        try {
          _lastScan.set(now)
          // If no pipeline, do nothing.
          if (pipeline != null) {
            scanDirectory foreach { pipeline << _ }
            onScannerLoopCompletion()
            // Only increment scan number if scan iteration was successful.
            // That way, clients that are waiting on scanNumber to change (like tests) have a guarantee that a full scan
            // iteration has completed.
            _scanNumber.incrementAndGet()
          }
        }
        catch {
          // Logging here keeps an exception from the scan or the pipeline from escaping the
          // scheduled task.
          case t: Throwable => warn(t, "Unexpected exception in scanner or downstream pipeline")
        }
        finally {
          // Set in finally, so failed scans also count toward the consistent-interval delay.
          _lastScanDuration.set(now - _lastScan.get())
        }
      })
    })
    if (!currentFuture.compareAndSet(None, scheduled)) scheduled.foreach(_.cancel(true))
  }

  def stop: Unit = {
    debug("Attempting to stop scanner for blade " + new SourceId(bladeId))

    if (_running.compareAndSet(true, false)) {
      info("Stopping scanner " + new SourceId(bladeId))

      scannerExecutor.shutdownNow
      currentFuture.set(None)
      _scanning.set(false)
    }
  }

  def reconfig(config: Map[String, Any]) {
    // Any value type is accepted through toString. A non-numeric value throws here, before the
    // running loop is cancelled.
    val newInterval = config.getOrElse("scanInterval", defaultInterval).toString.toLong

    // This compares against the configured interval, not any override set through
    // overrideScanInterval.
    if (initialScanInterval == newInterval && !hasConfigChanged(config)) {
      // If the interval hasn't changed, and neither has any other simulation related config, we don't
      // really need to do anything
      return
    }

    // Clearing to None lets the compareAndSet in startScannerLoop succeed again. Only the caller
    // that receives the old future cancels it.
    val f: Option[Future[_]] = currentFuture.getAndSet(None)

    info(s"Stopping scanner loop for source ${new SourceId(bladeId)}...")
    f.foreach(f => f.cancel(true))

    configLock.synchronized {
      initialScanInterval = newInterval
      reconfigImpl(config)
    }

    // Restarting loop from here is important, since we want to guarantee that we'll do the restart
    // with the updated config, rather than leaving it up to the caller
    startScannerLoop()
  }

  protected def hasConfigChanged(config: Map[String, Any]): Boolean

  protected def reconfigImpl(config: Map[String, Any])

  /**
   * The pipeline must be set before start. Until then scans are skipped.
   */
  def setPipeLine(msgPipeLine: Pipeline[T]) {
    if (running) {
      throw new IllegalStateException("Cannot change pipeline after scanner is started")
    }
    pipeline = msgPipeLine
  }

  private def withDurationWarning[X](f: => X): X = {
    val start = now
    val ret = f
    val duration = now - start
    if (duration > longScanThreshold)
      warn(s"Scan for source ${new SourceId(bladeId)} took $duration ms to complete.")
    ret
  }

  private val overridenInterval: AtomicReference[Option[Long]] = new AtomicReference(None)

  def overrideScanInterval(interval: Option[Long]) {
    overridenInterval.set(interval)
  }

  def scanDirectory(): Option[T] = withDurationWarning {
    _scanning.set(true)
    try {
      scanDirectoryImpl()
    } finally {
      _scanning.set(false)
    }
  }

  protected def scanDirectoryImpl(): Option[T]

  /**
   *  ThreadFactory used by directory scanner on this blade
   */
  object ScannerThreadFactory {

    def getThreadFactory(bladeId: Long) = new java.util.concurrent.ThreadFactory {
      // For example, bladeId 255 names the thread Blade00000000000000FF-Scanner.
      def newThread(r: Runnable) = new Thread(r, "Blade%016X-Scanner".format(bladeId))
    }
  }
}
