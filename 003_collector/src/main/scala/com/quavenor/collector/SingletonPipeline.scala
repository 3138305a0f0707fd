package com.quavenor.collector

import com.quavenor.util.pipeline._

object SingletonPipeline {
  // Pipeline made of a single processor whose output is discarded.
  def apply[T](processor : Processor[T, T]): Pipeline[T] = {
    val result = new Pipeline[T]
    // Any processing must happen as side effects, since every item emitted ends at DevNull.
    result.connect(processor, new DevNull)
    result
  }
}
