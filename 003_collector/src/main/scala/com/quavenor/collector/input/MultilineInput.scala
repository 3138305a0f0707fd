package com.quavenor.collector.input

import com.quavenor.collector.input.multiline.MultilineBoundaryDetector
import com.quavenor.util.pipeline.FlushableProcessor

/**
 * A log input whose lines are joined into multiline messages as the blade configures (by a trained
 * line prefix or a regex); the training state is kept here so it can be saved with the input.
 */
trait MultilineInput[T] extends LogInput[T] {

  @volatile var isInTraining: Boolean = true

  @volatile var trainedPrefix: String = ""

  var _boundaryDetector: MultilineBoundaryDetector[T] = _

  override def createBoundaryDetector(): FlushableProcessor[T, MessageUnit[T]] = {
    _boundaryDetector = new MultilineBoundaryDetector[T](blade, this)
    _boundaryDetector
  }
}
