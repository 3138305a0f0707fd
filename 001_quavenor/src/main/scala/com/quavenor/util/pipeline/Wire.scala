package com.quavenor.util.pipeline

/**
 * What a wire delivers to: the input of a processor, or a whole pipeline.
 */
trait WireTarget[T] {
  def receive(in: Wire[T], t: T): Unit
}

/**
 * Carries what one processor sends to one target, on the sender's thread.
 */
final class Wire[T](val target: WireTarget[T]) {
  def push(t: T): Unit = target.receive(this, t)
}
