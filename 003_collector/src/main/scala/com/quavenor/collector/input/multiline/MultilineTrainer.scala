/*
 * Learns a common line prefix from a sample of items. process tokenizes each item's text into a
 * trie and buffers the item until a count or character limit is reached. finishTraining then takes
 * the trie's best prefix, passes the buffered items to trainingComplete and clears the buffer.
 * When dynamicContent is set, a single-thread timer also calls finishTraining after the timeout.
 * Training lasts while linePrefix is None.
 */
package com.quavenor.collector.input.multiline

import java.util.concurrent._

import com.quavenor.util.log.Logging
import com.quavenor.util.sugar.ByteConstants._
import com.quavenor.util.time.TimeConstants._

import scala.collection.mutable.Buffer

/**
 * The class that handles training the multiline processor.  It observes received lines, one
 * at a time, until it has collected enough lines or has been waiting for enough time, at which point
 * it computes the most appropriate log prefix, and switches the processor into normal mode.
 */
abstract class MultilineTrainer[T](numTrainingLines: Int = 1000, dynamicContent: Boolean = true,
                                   trainingTimeoutMillis: Long = 30.secondsAsMs,
                                   maxTrainingSize: Long = 1.megabyte,
                                   toLogLine: (T) => String = (x: T) => x.toString)
  extends Logging {
  private val bufferedLines = Buffer[T]()
  private val trie = new MultilineTrie
  private[multiline] var linePrefix: Option[CharSequence] = None
  private var bufferedBytes: Long = 0

  private val finishTrainingExecutor =
    if (dynamicContent)
      Some(Executors.newSingleThreadScheduledExecutor(new ThreadFactory {
        def newThread(runnable: Runnable) = new Thread(runnable, "Multiline Trainer Timer")
      }))
    else None

  def stop() = {
    finishTrainingExecutor.foreach(_.shutdownNow())
  }

  def isInTraining = synchronized(linePrefix.isEmpty)

  /**
   * Returns true when the item was taken as a training sample and false once a prefix exists, so
   * the caller must handle the item itself.
   */
  def process(line: T): Boolean = {
    synchronized {
      if (isInTraining) {
        val fingerprint = LineLexer.tokenize(toLogLine(line))
        trie.insert(fingerprint)
        bufferedLines += line
        // Adds the string's length in characters, so maxTrainingSize is compared against
        // characters.
        bufferedBytes += toLogLine(line).length
        if (bufferedLines.size >= numTrainingLines || bufferedBytes >= maxTrainingSize) {
          info(s"reached training line limit of $numTrainingLines" +
            s" or reached maxSize, finishing training")
          finishTraining()
        }
        true
      } else {
        false
      }
    }
  }

  def finishTraining() {
    synchronized {
      // The guard makes a second call a no-op, whether it comes from the limit in process or from
      // the timer.
      if (isInTraining) {
        linePrefix = Some(trie.getBestPrefix)
        trainingComplete(bufferedLines.toSeq, linePrefix.get.toString)
        bufferedLines.clear()
        bufferedBytes = 0
        finishTrainingExecutor.foreach(_.shutdown)
      }
    }
  }

  // timer that eventually gives up on the training process if it doesn't receive enough lines
  finishTrainingExecutor.foreach(_.schedule(
    new Runnable {
      def run() {
        try {
          finishTraining()
        } catch {
          case t: Throwable => error(t, "error when timer thread tried to finish training")
        }
      }
    }, trainingTimeoutMillis, TimeUnit.MILLISECONDS))

  def trainingComplete(bufferedLines: Seq[T], linePrefix: String)

  def prefixChanged(linePrefix: String)

  def matchesPrefix(line: T): Boolean = {
    // linePrefix.get throws while still training, so call this only after a prefix is set.
    val matchLength = LineLexer.tokenPrefixMatch(toLogLine(line), linePrefix.get)
    // A partial match of at least MinPrefixLength shortens the stored prefix to the matched length
    // and reports it through prefixChanged.
    if (matchLength >= MultilineConstants.MinPrefixLength && matchLength < linePrefix.get.length) {
      linePrefix = Some(linePrefix.get.subSequence(0, matchLength).toString)
      prefixChanged(linePrefix.get.toString)
    }

    // Taking the minimum means a prefix shorter than MinPrefixLength must match in full.
    matchLength >= math.min(MultilineConstants.MinPrefixLength, linePrefix.get.length)
  }

  /**
   * Ends training without calling trainingComplete and leaves any buffered items in place.
   */
  def setPrefix(line: String) = {
    synchronized {
      linePrefix = Some(line)
    }
  }
}
