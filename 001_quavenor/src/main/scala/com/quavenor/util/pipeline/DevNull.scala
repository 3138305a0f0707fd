package com.quavenor.util.pipeline

/**
 * End stage that drops every item.
 */
class DevNull[T] extends Processor[T, T] {
  def process(in: Wire[T], t: T, outs: Seq[Wire[T]]): Unit = {}
}
