package com.quavenor.util.time

/** Runs a block and gives the milliseconds it took. */
object MeasureTime {

  def apply(block: => Unit): Long = {
    val start = System.nanoTime()
    block
    (System.nanoTime() - start) / 1000000L
  }
}
