package com.quavenor.collector.input

/**
  * A [[ResumableInput]] is one which can be suspended.
  *
  * @tparam T the type of the messages read from this input.
  */
trait ResumableInput[T] extends Input[T] {
  /**
   * Suspending is reported back through suspended.
   */
  def suspend(): Unit

  def suspended: Boolean
}
