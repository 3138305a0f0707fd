package com.quavenor.collector.blade.wildcard

import java.io.{FileInputStream, IOException}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}
import java.util.concurrent.{ExecutorService, Executors, ThreadFactory}

import com.quavenor.collector.CollectorProperties
import com.quavenor.collector.blade.BladeInputsHandler
import com.quavenor.collector.blade.wildcard.DirectoryBladeScanner._
import com.quavenor.collector.input.{Input, ResumableLogFileInput}
import com.quavenor.util.Util._
import com.quavenor.util.io.SumoIOUtils
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{Processor, Wire}
import com.quavenor.util.time.TimeConstants._
import com.quavenor.util.time.TimeSource

import scala.collection.mutable

/**
 * @param blade the wildcard blade
 */
class WildcardInputsHandler(val blade: WildcardBlade)
  extends Processor[Set[FileInfo], Set[FileInfo]] with BladeInputsHandler with TimeSource with Logging {
  // 3 minutes
  private[wildcard] val fdTimeout = new AtomicInteger(180000)

  // Applies a default fingerprint grace period which can be used if one was not specified explicitly
  private var fingerPrintGracePeriod: Long = defaultFingerPrintGracePeriod(blade)

  private def defaultFingerPrintGracePeriod(blade: WildcardBlade): Long = {
    // Five scan intervals, e.g. a scanInterval of 2000 gives a grace period of 10000.
    blade.scanInterval * 5L
  }

  private val removedInputTimeout = CollectorProperties.WildcardInputsHandlerRemovedInputTimeoutMillis.get
  private val threadUpperBound = CollectorProperties.WildCardInputsHandlerThreadsUpperBound.get
  private[wildcard] var threadPool: ExecutorService = null

  /**
   * fingerprints of the inputs that are currently being tailed
   */
  private val workingSet: mutable.HashSet[String] = new mutable.HashSet()

  /**
   * keeps track of all currently managed inputs avoids creating duplicates
   */
  private[wildcard] val managedInputs: mutable.HashMap[String, ResumableLogFileInput] =
    new mutable.HashMap[String, ResumableLogFileInput]()

  private val inputsByName: mutable.HashMap[String, ResumableLogFileInput] =
    new mutable.HashMap[String, ResumableLogFileInput]()

  /**
   * keeps track of when each file get dispatched the last time
   */
  private val lastShouldDispatched: mutable.HashMap[String, Long] =
    new mutable.HashMap[String, Long]

  /**
   * Tracks when a file is last dispatched, then restarted inputs always try to start with the ones
   * that are dis-patched the longest time ago.
   *
   * Newly detected files start with a timestamp of 0.
   */
  private val dispatchedAt: mutable.HashMap[String, Long] = new mutable.HashMap[String, Long]

  case class TimeEnrolledInput(timeEnrolled: Long, input: ResumableLogFileInput)

  private[wildcard] var removedInputs = new mutable.HashMap[String, TimeEnrolledInput]()

  /**
   * This is the larger of the two values, so it is never below blade.maxThreads. For example,
   * maxThreads 4 and an upper bound of 10 give 10.
   */
  def realMaxThreads: Int = math.max(blade.maxThreads, threadUpperBound)

  /**
   * keeps track of fp that are under backlog
   */
  private[wildcard] val backlogInputs = new mutable.HashSet[String]

  private[wildcard] val running: AtomicBoolean = new AtomicBoolean(false)

  def start: Unit = synchronized {
    // note: start and stop hold this handler's lock so process never sees running without a
    // matching thread pool. Even if something else changes the state of running during the
    // operation, it will not matter. The main point of doing the atomic operation at all is to
    // prevent two threads both starting and thus orphaning a threadpool
    if (running.compareAndSet(false, true)) {
      threadPool = Executors.newCachedThreadPool(new WildcardThreadFactory(blade))

      // locks on this handler when suspending/resuming managedInputs since we dont want
      // multiple threads suspending or resuming input - bad things happen if we do.
      synchronized {
        // process keeps updating workingSet while not running and starts nothing, so this loop
        // launches exactly that set. After stop the set is empty, and tailing resumes on the next
        // process call.
        workingSet.foreach {
          key: String => {
            managedInputs.get(key).foreach {
              in =>
                in.setBladePipeline(bladePipeline)
                in.setMessageFilter(blade.messageFilter)
                in.start()
            }
            // Run the ResumableLogFileInput until it is terminated
            threadPool.submit(managedInputs.get(key).get)
          }
        }
      }
    }
  }

  /**
   * Stop all the tailers, and the cached thread pool
   */
  override def stop(gracePeriod: Int): Unit = synchronized {
    // check running state atomically but don't do anything non-atomic in the conditional:
    if (running.compareAndSet(true /* expected value */ , false /* new value */)) {
      // locks on this handler when suspending/resuming managedInputs since we dont want
      // multiple threads suspending or resuming input - bad things happen if we do.
      synchronized {
        managedInputs.values.foreach(_.stop())
        workingSet.clear() // nothing is being tailed - it makes no sense to keep the working set around
      }
      // Inputs were stopped above so their submitted runs can end. shutdown only refuses new
      // tasks.
      threadPool.shutdown()
    }
  }

  /**
   * If the fingerPrintGracePeriod does not exist in Remote Config use the default value
   */
  def configHandler(newConfig: Map[String, Any]): Unit = {
    // A value of another runtime type, such as a boxed Int for the grace period, makes the cast
    // throw.
    val newForceTail = newConfig.get("forceTail").getOrElse(blade.forceTail).asInstanceOf[Boolean]
    // If the key is absent, the grace period falls back to the default, even if it was set by an
    // earlier config.
    fingerPrintGracePeriod = newConfig.get("fingerPrintGracePeriod").getOrElse(defaultFingerPrintGracePeriod(blade)).asInstanceOf[Long]

    if (newForceTail != blade.forceTail) {
      info("Starting/Restarting WildcardInputHandler taking config forceTail=" + newForceTail)
      // Stop, flag change and start run in this order so no tailer runs while forceTail changes.
      // stop clears the working set, so tailing resumes only after the next process call.
      this.stop(0)

      blade.forceTail = newForceTail
      start
    }
  }

  override def handleInputsImpl(inputs: Iterable[Input[_]], immediate: Boolean) {
    if (inputs.nonEmpty) {
      synchronized {
        inputs.foreach(input => {
          try {
            val in = input.asInstanceOf[ResumableLogFileInput]
            // The first input seen for a fingerprint or name wins, and later duplicates are
            // ignored. A timestamp of 0 sorts new files first for dispatch.
            managedInputs.getOrElseUpdate(in.fingerPrint, in)
            inputsByName.getOrElseUpdate(in.name, in)
            lastShouldDispatched.getOrElseUpdate(in.fingerPrint, 0)
            dispatchedAt.getOrElseUpdate(in.fingerPrint, 0)
          } catch {
            // Inputs handled before the bad one in this batch stay registered.
            case e: ClassCastException => error("only handle ResumeableLogFileInput"); throw e
          }
        })
      }
    }
  }

  override def inputs: Iterable[Input[_]] = synchronized {
    // Also returns removed inputs that have not yet passed removedInputTimeout.
    managedInputs.values ++ removedInputs.values.map(_.input)
  }

  /**
   * Inputs of the current working set, for diagnostics
   */
  def workingInputs : mutable.HashSet[ResumableLogFileInput] = {
    synchronized {
      workingSet.map(managedInputs.get(_).get)
    }
  }

  def process(in: Wire[Set[FileInfo]], allFileInfo: Set[FileInfo], outs: Seq[Wire[Set[FileInfo]]]): Unit = {
    process(allFileInfo)
  }

  def process(scannedFileInfo: Set[FileInfo]): Unit = {
    val candidates = new mutable.ListBuffer[FileInfo]
    // Empty files count as gone, so an input whose file was truncated to 0 bytes is moved to
    // removedInputs below.
    val allFileInfo = scannedFileInfo.filter(_.size > 0)

    synchronized {
      {
        // check if any files were updated to become backlog files, if so, add to set
        val backlogItems = allFileInfo.filter(_.backlog)
        if (backlogItems.nonEmpty) {
          // Entries leave this set only when their fingerprint is discarded, ages out, or is
          // re-keyed.
          backlogInputs ++= (backlogItems.map(_.fingerPrint))
        }
      }

      {
        // Handle files whose fingerprint was computed from fewer bytes than the current
        // fingerprint size, so their fingerprint may have changed as the file grew.
        allFileInfo.filter(_.fpBytes <= FingerprintSize).foreach {
          fi => {
            inputsByName.get(fi.name) match {
              case Some(input) => {
                if (input.fpBytesUsed < fi.fpBytes) {
                  // within the grace period (or without a modification time) the file is
                  // assumed to have grown and thus got a new fingerprint
                  var assumeNewFp = fi.lastModified == 0 || fi.lastModified > (now - fingerPrintGracePeriod)
                  // Example: with a grace of 10000 and now at 100000, a file modified after 90000,
                  // or with lastModified 0, takes the new fingerprint.
                  if (!assumeNewFp) {
                    // an input whose fingerprint was computed with the old fp size is compared
                    // against a fingerprint of the file computed with that same old size
                    if (input.fpBytesUsed == OldFingerprintSize) {
                      // Outside the grace period, only inputs fingerprinted with the old size are
                      // re-checked against the file. All others keep the old fingerprint and are
                      // treated as a replaced file. If the file cannot be read, the input
                      // keeps its old fingerprint and the scan goes on.
                      try {
                        val inputStream = new FileInputStream(fi.name)
                        val fingerprint = try {
                          FileFingerprint(inputStream, OldFingerprintSize)
                        } finally {
                          SumoIOUtils.closeQuietly(inputStream)
                        }
                        // if this is the same file, small fingerprint implies number of bytes
                        // in file, so the new fp calculated should just be the current fp +
                        // newer bytes
                        assumeNewFp = fingerprint.fingerprint == input.fingerPrint
                      } catch {
                        case e: IOException => warn(e, "could not re-check fingerprint of " + fi.name)
                      }
                    }
                  }
                  if (assumeNewFp) {
                    info("File assumes a new fingerprint. FileInfo: " + fi)
                    // The working state moves to the new fingerprint only if the input was being
                    // tailed.
                    if (workingSet.remove(input.fingerPrint)) {
                      // need to preserve its working state, as well as the states that we
                      // keep to ensure it gets good treatment when restart is needed
                      workingSet.add(fi.fingerPrint)
                    }
                    lastShouldDispatched.remove(input.fingerPrint).foreach {
                      lsd => lastShouldDispatched(fi.fingerPrint) = lsd
                    }
                    dispatchedAt.remove(input.fingerPrint).foreach {
                      dt => dispatchedAt(fi.fingerPrint) = dt
                    }
                    // Old-key entries must be removed before input.fingerPrint is reassigned,
                    // because they are looked up through it.
                    managedInputs.remove(input.fingerPrint)
                    backlogInputs.remove(input.fingerPrint)
                    input.fingerPrint = fi.fingerPrint
                    input.fpBytesUsed = fi.fpBytes
                    managedInputs(input.fingerPrint) = input
                    // The re-keyed input is always marked as backlog, whether or not it was
                    // before.
                    backlogInputs.add(input.fingerPrint)
                  } else {
                    // The input keeps its old fingerprint. The new fingerprint is unknown, so it
                    // becomes a new input below, and the old one is discarded.
                    info("File replaces an older file. " +
                      "FileInfo: " + fi + ". " +
                      "Grace period: " + fingerPrintGracePeriod)
                  }
                }
              }
              case None => noop()
            }
          }
        }
      }

      {
        // remove all inputs that we have no more control
        val newKeySet = allFileInfo.map(_.fingerPrint)
        (managedInputs.keySet -- newKeySet).foreach(discarded => {
          // A fingerprint missing from this scan is stopped and parked in removedInputs. If the
          // file reappears under the same fingerprint within removedInputTimeout, the input is
          // reused with its state.
          managedInputs.remove(discarded).foreach(input => {
            info("Remove discarded file " + input + " and fingerprint " + discarded + " from managedInputs")
            input.stop()
            removedInputs(input.fingerPrint) = TimeEnrolledInput(now, input)
            lastShouldDispatched.remove(input.fingerPrint)
            dispatchedAt.remove(input.fingerPrint)
            backlogInputs.remove(input.fingerPrint)
            inputsByName.remove(input.name)
          })
          workingSet -= discarded
        })
      }

      allFileInfo.foreach(fileInfo => {
        val key = fileInfo.fingerPrint

        // Both cutoffs apply: the file must be newer than maxAgeDays days before now and not older
        // than the collector's start cutoff.
        if (fileInfo.lastModified >= now - blade.maxAgeDays.daysAsMs &&
        fileInfo.lastModified >= blade.ignoreOlderThanStartTime) {
          /* Monitor the file only if the following hold true:
           - It was last modified after cutoff time determined by the maxAgeDays
           - It was last modified after cutoff time for the collector - 'ignoreOlderThanStartTime'
          */
          managedInputs.get(key) match {
            case Some(input) => {
              // file still exist
              if (!fileInfo.name.equals(input.name)) {
                // the file was rotated, update the name (this is a filter property and does not affect the underlying stream!)
                info("file " + input.name + " rotated to fileInfo " + fileInfo)
                inputsByName.remove(input.name)
                // if the file is a rotated all at once file, opening a new input to read the file.
                if (fileInfo.staticContent && !input.completed) {
                  input.stop()
                  val in: ResumableLogFileInput = blade.createInput(PersistedFileInfo(fileInfo, input.readPointer))
                  managedInputs(key) = in
                  inputsByName(fileInfo.name) = in
                } else {
                  input.name = fileInfo.name
                  inputsByName(input.name) = input
                }
              }

              // && binds tighter than ||. Growing files need unread bytes, and static files need
              // to be incomplete.
              if (input.readPointer < fileInfo.size && !fileInfo.staticContent || // continue reading a dynamically growing file
                !input.completed && fileInfo.staticContent) { // continue reading a statically growing file
                candidates += fileInfo
                lastShouldDispatched(input.fingerPrint) = now
              } else {
                // An idle input stays in managedInputs and is only stopped, after fdTimeout
                // (180000 ms by default) without dispatch. It can be dispatched again on a later
                // scan.
                if (fileInfo.staticContent && input.completed || // statically growing file already persisted
                  now - lastShouldDispatched.getOrElse(input.fingerPrint, 0L) > fdTimeout.get()) {
                  //not worth keeping around.
                  input.stop()
                } else {
                  debug("Fd for %s will be kept around, the file changed during the past 3 min.".format(fileInfo.name))
                }
              }
            }
            case None => {
              // new file
              dispatchedAt(fileInfo.fingerPrint) = 0L
              // A removed input with the same fingerprint is revived under the new name instead of
              // starting from scratch.
              val in: ResumableLogFileInput = removedInputs.remove(fileInfo.fingerPrint) match {
                case Some(removed) => {
                  info("same file detection of " + removed.input.name + " to fileInfo: " + fileInfo)
                  val input = removed.input
                  // same file rotated
                  input.name = fileInfo.name
                  input
                }
                case None => {
                  info("New file detected. fileInfo: " + fileInfo)
                  // new file
                  blade.createInput(PersistedFileInfo(fileInfo))
                }
              }
              managedInputs(key) = in
              inputsByName(fileInfo.name) = managedInputs(key)
              candidates += fileInfo
              lastShouldDispatched(in.fingerPrint) = now
            }
          }
        } else {
          // file is too old, remove it from managedInputs
          managedInputs.remove(key).foreach { p: ResumableLogFileInput =>
            // The input and all its per-fingerprint state are dropped. If the file turns younger
            // again, it comes back as a new input.
            p.stop()
            lastShouldDispatched.remove(p.fingerPrint)
            dispatchedAt.remove(p.fingerPrint)
            backlogInputs.remove(p.fingerPrint)
            inputsByName.remove(p.name)
            info(
              "File " + p +
                " reaches max age " + blade.maxAgeDays + " days, or it is older than start time " + blade.ignoreOlderThanStartTime +
                ". Remove fileInfo " + fileInfo + " from managedInputs.")
          }
          workingSet -= key
        }
      })

      {
        // check if there's any newly working tailer
        var newWorkingSet = getNewWorkingSet(candidates.toList)

        debug("Now the working set is: %s".format(newWorkingSet.toString))

        // stop the ones that we no longer work on
        (workingSet -- newWorkingSet).foreach(key => {
          managedInputs.get(key).foreach(input => {
            // only multiline inputs could have multiple threads reading from them at any given time
            if (blade.multilineProcessingEnabled && CollectorProperties.EnableMultilineInputSuspensionDelay.get) {
              // only want to delay suspension the first time a multiline fails in order to allow rules to be sent from the cloud
              if (input.initialSuspendAttemptTime == 0) {
                newWorkingSet = newWorkingSet + input.fingerPrint
              }
            }
            input.suspend()
          })
        })

        // start/resume the new ones
        (newWorkingSet -- workingSet).foreach(key => {
          // When not running, nothing starts here, but workingSet still becomes newWorkingSet, so
          // start launches it later.
          if (running.get) {
            managedInputs.get(key).foreach(in => {
              in.setBladePipeline(bladePipeline)
              in.setMessageFilter(blade.messageFilter)
              debug("starting input for file " + in.name)
              in.start
            })
            // Run the ResumableLogFileInput until it is terminated
            threadPool.submit(managedInputs.get(key).get)
          }
        })

        // Every working fingerprint gets the current time, so inputs left waiting sort ahead of
        // them next scan.
        workingSet.clear()
        workingSet ++= newWorkingSet
        // update the lastDispatched stats
        workingSet.foreach(fp => {
          dispatchedAt(fp) = now
        })
      }

      {
        // flush stats and remove removedInput if it is there for over the removedInputTimeout
        val cutOff = now - removedInputTimeout
        // The cutoff is inclusive. Example: with a timeout of 600000 and now at 1000000, entries
        // enrolled at or before 400000 are flushed. They can no longer be revived after that.
        val expired = removedInputs.filter(p => p._2.timeEnrolled <= cutOff)
        expired.foreach {
          case (key, input) => {
            input.input.flushStats
            removedInputs.remove(key)
          }
        }
      }
    }
  }

  /**
   * Picks the fingerprints to work on.
   *
   * Non-backlog items not dispatched for the longest time are taken first, up to realMaxThreads.
   * Slots left up to the blade's maxThreads go to the most recently modified backlog items.
   */
  private def getNewWorkingSet(candidates: List[FileInfo]) = {
    // sort the logs so that we can get the working set
    try {
      val (nonBacklogCandidate, backlogCandidate) =
        candidates.partition(info => !backlogInputs.contains(info.fingerPrint))
      // Non-backlog items may fill up to realMaxThreads, which can exceed blade.maxThreads. A
      // fingerprint missing from dispatchedAt throws and triggers the fallback below.
      val nonBacklogItems = nonBacklogCandidate
        .sortBy(fi => dispatchedAt(fi.fingerPrint))
        .take(realMaxThreads)
        .map(_.fingerPrint)
        .toSet
      // Example: with maxThreads 4, three non-backlog items leave one backlog slot, and six leave
      // none.
      val leftOverAmt = math.max(0, blade.maxThreads - nonBacklogItems.size)
      debug(s"The max thread number for blade ${blade.id} is ${blade.maxThreads}. The blade has ${nonBacklogItems.size} non back log items")
      if (leftOverAmt > 0) {
        val backlogItems = backlogCandidate
          .sortBy(fi => -fi.lastModified)
          .take(leftOverAmt)
          .map(_.fingerPrint)
          .toSet
        backlogItems ++ nonBacklogItems
      } else {
        // Also logged when there are no backlog candidates at all.
        warn(s"Purely dealing with non backlog items with $realMaxThreads threads")
        nonBacklogItems
      }
    } catch {
      case e: Exception => {
        warn(e, "unexpected error when sort by lastModified")
        // The fallback ignores backlog and dispatch order and takes candidates in scan order.
        candidates.take(blade.maxThreads).map(_.fingerPrint).toSet
      }
    }
  }

  private class WildcardThreadFactory(blade: WildcardBlade) extends ThreadFactory {
    private val threadNumber = new AtomicInteger(0)

    override def newThread(r: Runnable): Thread = {
      // Thread numbers start at 1 per handler.
      val tn: Int = threadNumber.incrementAndGet()
      val threadName: String = blade.getWorkerThreadName(tn)
      info(s"Creating new thread: '$threadName'")
      val thread: Thread = new Thread(r, threadName)
      // Daemon threads do not keep the JVM alive on exit.
      thread.setDaemon(true)
      return thread
    }
  }

}
