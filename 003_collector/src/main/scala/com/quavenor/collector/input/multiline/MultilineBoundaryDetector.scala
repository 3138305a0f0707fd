/*
 * Splits an input's stream of lines into message units. When the blade enables multiline
 * processing, lines go to a pattern-based or regex-based reader, chosen from blade flags. The
 * reader groups lines and calls generateEvent, which sends one unit per group; otherwise each line
 * is sent alone. The reader is rebuilt on reconfigure after the old one is stopped.
 */
package com.quavenor.collector.input.multiline

import com.quavenor.collector.blade.Blade
import com.quavenor.collector.input.{MessageUnit, MultilineInput, MultilineStringInput}
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{FlushableProcessor, Wire}

class MultilineStringBoundaryDetector(blade: Blade, input: MultilineStringInput) extends MultilineBoundaryDetector[String](blade, input)

class MultilineBoundaryDetector[T](blade: Blade,
                                   input: MultilineInput[T])
  extends SingleUnitBoundaryDetector[T] with Logging
{
  /**
   * Volatile, so a reader replaced by reconfigure is seen by whichever thread calls process; None
   * means lines are not grouped.
   */
  @volatile protected[collector] var multiLineReaderOpt = createMultilineReader

  // Joins the lines of one event into a single message unit.
  def generateEvent(eventData: Seq[T]) {
    // The first line supplies the base entry and all lines supply the text, so lines "a" and "b"
    // give text "a\nb" with count 2; an empty group throws on head.
    val logEntry = input.withLogLine(eventData.head,
      (eventData map { logEntry: T =>
        input.getLogLine(logEntry)
      }).mkString("\n")
    )

    send(MessageUnit(logEntry, eventData.size))
  }

  override def process(in: Wire[T], s: T, outs: Seq[Wire[MessageUnit[T]]]) {
    multiLineReaderOpt match {
      case Some(reader) =>
        reader.process(s)
      case None =>
        // Without a reader, each line is sent as its own one-line unit.
        super.process(in, s, outs)
    }
  }

  override def stop {
    multiLineReaderOpt.foreach(_.stop)
  }

  override def flush() {
    multiLineReaderOpt.foreach(_.flush())
  }

  override def reconfigure() {
    stop
    multiLineReaderOpt = createMultilineReader
  }

  private def createMultilineReader(): Option[MultilineReader[T]] = {
    if (blade.multilineProcessingEnabled) {
      // The input's own training state is used: a new input starts in training, and one restored
      // from saved state keeps its trained prefix.
      if (blade.useAutolineMatching) {
        debug("using pattern multiline handler for input " + input.name)
        Some(new PatternMultilineHandler[T](blade, generateEvent, input))
      } else {
        debug("using regex multiline handler for input " + input.name)
        Some(createRegexpMultilineHandler(blade, generateEvent, input))
      }
    } else {
      None
    }
  }

  /**
   * Protected, so a subclass can supply a different regex reader.
   */
  protected def createRegexpMultilineHandler(blade: Blade, generateEvent: (Seq[T]) => Unit, input: MultilineInput[T]): MultilineReader[T] = {
    new RegexpMultilineHandler[T](blade, generateEvent, input)
  }
}

// Treats every incoming line as a message of its own.
class SingleUnitBoundaryDetector[T] extends FlushableProcessor[T, MessageUnit[T]] {
  override def process(in: Wire[T], s: T, outs: Seq[Wire[MessageUnit[T]]]) {
    send(MessageUnit(s, 1))
  }

  /**
   * Lines are sent as they arrive and nothing is held back, so there is nothing to flush.
   */
  def flush() {}
}
