/*
 * Groups consecutive input lines into multi-line events. A subclass decides which lines start a
 * message, and process buffers lines until the next start line, then hands the buffer to
 * generateEvent. A scheduled task ticks once per second and flushes the buffer after 35 ticks with
 * no input, because each processed line resets the count. When the buffer is full by line count or
 * size, its lines are emitted one per event. Handlers pick start lines either by a configured
 * regular expression or by a prefix from a trainer, which sees each line first.
 */
package com.quavenor.collector.input.multiline

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{ScheduledExecutorService, TimeUnit}
import java.util.regex.Pattern

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.blade.Blade
import com.quavenor.collector.input.MultilineInput
import com.quavenor.collector.input.multiline.MultilineConstants._
import com.quavenor.util.log.Logging
import com.quavenor.util.sugar.ByteConstants._

import scala.collection.mutable
import scala.language.postfixOps

object MultilineConstants {
  /**
   * Counted in one-second ticks of the flush timer, so roughly 35 seconds without input pass
   * before buffered lines are sent.
   */
  val IdleInputFlushTimeSec = 35
  val MinPrefixLength = 2
}

abstract class MultilineStringReader(override val generateEvent: (Seq[String]) => Unit,
                                     override val executorOpt: Option[ScheduledExecutorService] = None,
                                     name: String,
                                     dynamicContent: Boolean = true)
  extends MultilineReader[String](generateEvent, executorOpt, _.length, dynamicContent)

abstract class MultilineReader[T](val generateEvent: (Seq[T]) => Unit,
                                  val executorOpt: Option[ScheduledExecutorService],
                                  val sizeOf: T => Long,
                                  dynamicContent: Boolean)
  extends DynamicProperties
  with Logging {

  /**
   * Holds the lines of the current message and is only touched while holding lock.
   */
  protected var bufferedLines = mutable.Buffer[T]()

  protected val lock = new Object

  /**
   * Running sum of sizeOf over the buffered lines, reset to 0 whenever the buffer is emitted.
   */
  protected var currentMsgSize = 0L

  /**
   * Read once through get at construction, so later property changes do not affect this reader.
   */
  protected[input] var maxLinesInBuffer = dynamicIntProperty("multiline.maxLines", 2000).get

  protected[input] var maxCharLength = dynamicLongProperty("multiline.maxCharLength", 512 kilobytes).get

  protected val tickCount = new AtomicInteger(0)

  /**
   * Scheduled only for dynamic content with an executor, first after 1000 ms and then 1000 ms
   * after each run ends.
   */
  protected val flushTimerFuture = if (dynamicContent) {
    executorOpt.map(_.scheduleWithFixedDelay(new Runnable {
      override def run(): Unit = {
        if (tickCount.incrementAndGet() >= IdleInputFlushTimeSec) {
          tickCount.set(0)

          sendBufferedLines()
        }
      }
    }, 1000, 1000, TimeUnit.MILLISECONDS))
  } else None

  def stop() {
    // Passing true interrupts a flush already in progress.
    flushTimerFuture.map(_.cancel(true))
  }

  def isStartLine(line: T): Boolean

  def flush() {
    sendBufferedLines()
  }

  /**
   * An empty buffer produces no event; generateEvent runs while lock is held.
   */
  protected def sendBufferedLines() {
    lock.synchronized {
      if (bufferedLines.nonEmpty) {
        generateEvent(bufferedLines.toSeq)
        bufferedLines = mutable.Buffer[T]()
      }

      currentMsgSize = 0
    }
  }

  def process(line: T): Unit = {
    // Resetting here makes the timer flush only after 35 consecutive ticks with no input.
    tickCount.set(0)

    if (isStartLine(line)) {
      /* New message, handle old message and start a new buffer */
      lock.synchronized {
        sendBufferedLines()

        bufferedLines += line

        currentMsgSize += sizeOf(line)
      }
    } else {
      lock.synchronized {
        /* Not new message, do we have room to append to buffer? */
        if ((bufferedLines.size == maxLinesInBuffer) || (currentMsgSize >= maxCharLength)) {
          /* No room in buffer, send current buffer contents as one msg PER LINE, clear buffer */
          warn(s"Max number of lines ($maxLinesInBuffer) or maxSize in buffer, sending current buffer contents as one msg per line.")

          // Each buffered line is wrapped into its own single-line event.
          val oneLine = mutable.Buffer[T]()
          bufferedLines.foreach(line => {
            oneLine += line
            generateEvent(oneLine.toSeq)
            oneLine.clear()
          })

          bufferedLines.clear()

          currentMsgSize = 0
        }

        bufferedLines += line
        currentMsgSize += sizeOf(line)
      }
    }
  }
}

class RegexpMultilineHandler[T](blade: Blade, generateEvent: (Seq[T]) => Unit, input: MultilineInput[T])
  extends MultilineReader[T](generateEvent,
    blade.getScheduledExecutorService,
    input.sizeOf,
    input.dynamicContent) {

  /**
   * matches() requires the whole extracted log line to match the expression, not only its start.
   */
  val pattern = Pattern.compile(blade.manualPrefixRegexp)

  override def isStartLine(line: T): Boolean = {
    pattern.matcher(input.getLogLine(line)).matches()
  }
}

class PatternMultilineHandler[T](blade: Blade, generateEvent: (Seq[T]) => Unit, input: MultilineInput[T])
  extends MultilineReader[T](generateEvent,
    blade.getScheduledExecutorService,
    input.sizeOf,
    input.dynamicContent) {

  /**
   * The trainer reports its result back to the input, then replays the lines it held during
   * training through this handler's process.
   */
  private[input] val trainer = new MultilineTrainer[T](blade.trainingSetSize,
    dynamicContent = input.dynamicContent,
    toLogLine = input.getLogLine) {

    override def trainingComplete(bufferedLines: Seq[T], linePrefix: String) {
      prefixChanged(linePrefix)

      // Pass the lines we have encountered during training on to the handler
      bufferedLines.foreach(PatternMultilineHandler.this.process)
    }

    /*
     * Records the newly trained prefix on the input.
     */
    override def prefixChanged(linePrefix: String) {
      input.isInTraining = false
      input.trainedPrefix = linePrefix
      debug(s"training prefix changed for input ${input.name}; new prefix: " + input.trainedPrefix)
    }

    // ensures that if training has already completed, we would pick up the correct prefix
    if (!input.isInTraining) {
      setPrefix(input.trainedPrefix)
    }
  }

  override def stop() {
    debug("stopping pattern multiline handler for input " + input.name)

    super.stop()

    trainer.stop()
  }

  override def flush() {
    // Forces training to finish when the input is still in training, before the buffer is flushed.
    if (input.isInTraining) {
      trainer.finishTraining()
    }

    super.flush()
  }

  override def process(line: T) {
    // A line reaches normal buffering only when the trainer returns false for it.
    if (!trainer.process(line)) {
      super.process(line)
    }
  }

  override def isStartLine(line: T): Boolean = {
    trainer.matchesPrefix(line)
  }
}
