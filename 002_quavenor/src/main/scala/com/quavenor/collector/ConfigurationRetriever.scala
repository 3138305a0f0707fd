/*
 * Polls a collector protocol from a background thread: on each pulse it either requests
 * configuration or sends a hello, and configured() reports that a reply arrived. start() launches
 * the thread with a 500 ms pulse, which switches to the constructor's pulse once the first
 * configuration arrives. The loop and configured() share the tick counter, and configured() resets
 * it to zero.
 */
package com.quavenor.collector

import com.quavenor.util.Util
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger}
import com.quavenor.util.lifecycle.SafeRunnable
import org.apache.mina.statemachine.event.Event
import com.quavenor.interchange.collector.v1.OutboundCollectorProtocol

class ConfigurationRetriever(pulse: Int) extends SafeRunnable {
  var outboundCollectorProtocol: OutboundCollectorProtocol = null

  def setOutboundCollectorProtocol(outboundCollectorProtocol: OutboundCollectorProtocol) {
    this.outboundCollectorProtocol = outboundCollectorProtocol
  }

  private val reqTicked = new AtomicInteger(0)
  private val firstConfigReceived = new AtomicBoolean(false)
  private val MAX_TICK_COUNT = 6

  def safeRun {
    while (running) {
      try {
        if (!paused) {
          val tickCount = reqTicked.getAndIncrement
          // Tick 0 requests config and ticks 1 to 5 send hello. From tick 6 on, getConfig goes out
          // on every pulse until configured() resets the counter to 0.
          if (tickCount == 0 || tickCount >= MAX_TICK_COUNT) {
            outboundCollectorProtocol.getConfig()
          } else {
            if (firstConfigReceived.get) {
              debug("Skip getConfig since haven't get back the result yet.")
            }
            outboundCollectorProtocol.hello()
          }
        }
      } catch {
        // Any failure, including a null protocol, is dropped so the loop keeps running.
        case ign => Util.noop
      }

      Util.sleepQuietly(actualPulse)
    }
  }

  def configured(event: Event) {
    if (firstConfigReceived.compareAndSet(false, true)) {
      println("  * Retrieved configuration from service.")
      info("Retrieved configuration from service.")
      actualPulse = pulse
    }
    reqTicked.set(0)
  }

  var actualPulse = pulse
  private val _running = new AtomicBoolean(false)

  private def running = _running.get

  private val _paused = new AtomicBoolean(true)

  private def paused = _paused.get

  private def paused_=(p: Boolean) {
    _paused.set(p)
  }

  var thread: Thread = null

  def start {
    if (_running.compareAndSet(false, true)) {
      firstConfigReceived.set(false)
      reqTicked.set(0)
      actualPulse = 500
      thread = new Thread(this, "Configuration retriever")
      thread.start
    }

    paused = false
  }

  def pause {
    paused = true
  }

  def stop(waitForEnd: Boolean) {
    if (_running.compareAndSet(true, false)) {
      paused = true
      if (waitForEnd) {
        // Waits at most one pulse, then interrupts a thread that is still sleeping.
        thread.join(actualPulse)
      }
      // Interupt the thread if it is alive.
      if (thread.isAlive) thread.interrupt
    }
  }

}
