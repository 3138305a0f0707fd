package com.quavenor.collector.blade.script

import java.io.{BufferedReader, InputStream, InputStreamReader}
import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.util.Util

class InputStreamLineConsumer(tag: String, in: InputStream, op: String => Unit) {

  private val finished = new AtomicBoolean(false)

  private val thread = new Thread(new Runnable {
    def run() {
      try {
        val reader = new BufferedReader(new InputStreamReader(in))
        // readLine returns null at end of stream, which ends the loop.
        while (!finished.get()) {
          val line = reader.readLine()
          if (line != null) {
            op(line)
          } else {
            finished.set(true)
          }
        }
      } catch {
        case e: InterruptedException =>
          finished.set(true)
        case t: Throwable =>
          finished.set(true)
      }
    }
  }, tag)

  /**
   * Polls every 100 ms. It returns only after end of stream, a read error, an interrupt, or stop.
   */
  def waitTillFinish() {
    while (!finished.get()) {
      Thread.sleep(100)
    }
  }

  def start() {
    thread.start()
  }

  def stop() {
    // Set before interrupting, so the loop exits after the current line even if the interrupt is
    // ignored.
    finished.set(true)
    if (thread.isAlive) {
      thread.interrupt()
    }
    // the thread may be blocking on reading, we need to close the input stream
    // or the underlying stream to exit. Here we stop it here, the caller does not need to do it.
    try {
      in.close()
    } catch {
      case _: Exception =>
        Util.noop()
    }
  }
}
