package com.quavenor.collector.input

/**
  * A [[CompletableLogInput]] is one which can be completed.
  *
  * @tparam T the type of the messages read from this input.
  */
trait CompletableLogInput[T] extends Input[T] {


  def onComplete(startBytes: Long, endBytes: Long, timeTaken: Long, logIfEnabled: Boolean): Unit = {
    // Lazy, so the message and inputProcessingDeltaLog are built only when first used.
    lazy val message =
      s"Done reading input with bytes start ${startBytes} end ${endBytes} diff ${endBytes - startBytes} bytes in time ${timeTaken} ms. " + inputProcessingDeltaLog()
    if (logIfEnabled) info(message) else debug(message)
  }
}
