/*
 * Fixes the generic multiline trainer to String input, supplying default limits for training
 * lines, time and size.
 */
package com.quavenor.collector.input.multiline

import com.quavenor.util.sugar.ByteConstants._
import com.quavenor.util.time.TimeConstants._

/**
 * The last parent argument is the identity function x => x, so it returns each String unchanged;
 * the defaults are 1000 lines, 30 seconds and one megabyte.
 */
abstract class MultilineStringTrainer(numTrainingLines: Int = 1000,
                                      dynamicContent: Boolean = true,
                                      trainingTimeoutMillis: Long = 30.secondsAsMs,
                                      maxTrainingSize: Long = 1.megabyte)
  extends MultilineTrainer[String](numTrainingLines, dynamicContent, trainingTimeoutMillis, maxTrainingSize, x => x)
