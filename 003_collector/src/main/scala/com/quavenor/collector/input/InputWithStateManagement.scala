/*
 * Adds a three-state lifecycle to a resumable input. setBladePipeline moves it from Uninitialized
 * to Suspended, start moves Suspended to Running, suspend moves Running back to Suspended, and
 * stop returns either state to Uninitialized. Each transition runs inside syncExecute, and the
 * parent call and protected hook run only when the state actually changes. Invalid requests are
 * logged and ignored. Subclasses plug in behaviour through startImpl, stopImpl and suspendImpl.
 */
package com.quavenor.collector.input

import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.util.pipeline.Pipeline

trait InputWithStateManagement[T] extends ResumableInput[T] {
  sealed trait State
  case object Suspended extends State
  case object Running extends State
  case object Uninitialized extends State

  /**
   * Starts as Uninitialized, so start and suspend are refused until setBladePipeline has run.
   */
  private var currentState: State = Uninitialized

  /**
   * Guards restart, so a concurrent or nested restart call returns at once instead of running a
   * second suspend/start cycle.
   */
  private val restartInProgress = new AtomicBoolean(false)

  override def start {
    syncExecute {
      debug("State: Attempting to start")
      currentState match {
        case Uninitialized => error("Cannot start. Input not initialized")
        case Running => debug("Input already started")
        case Suspended => {
          debug("State: Setting to Running")
          currentState = Running
          super.start
          // The parent start runs before the subclass hook, so the hook sees the parent already
          // started.
          startImpl
        }
      }
    }
  }

  protected def startImpl: Unit = {}

  /**
   * Stops the input and moves it back to the uninitialized state.
   */
  override def stop {
    syncExecute {
      debug("State: Attempting to stop")
      currentState match {
        case Uninitialized => debug("Input already stopped")
        // From Suspended the parent stop still runs, but stopImpl runs only when stopping from
        // Running.
        case Suspended => {
          debug("State: Setting to Uninitialized")
          currentState = Uninitialized
          super.stop
        }
        case Running => {
          debug("State: Setting to Uninitialized")
          currentState = Uninitialized
          super.stop
          stopImpl
        }
      }
    }
  }

  protected def stopImpl: Unit = {}

  /**
    * Suspends the operation of the input.
    */
  override def suspend() {
    syncExecute {
      debug("State: Attempting to suspend")
      currentState match {
        case Uninitialized => error("Cannot suspend. Input not initialized")
        case Suspended => debug("Input already suspended")
        case Running => {
          debug("State: Setting to Suspended")
          currentState = Suspended
          suspendImpl
        }
      }
    }
  }

  protected def suspendImpl: Unit = {}

  /**
    * Similar to suspend, followed by a start action.
    */
  def restart {
    if(restartInProgress.compareAndSet(false, true)) {
      try {
        syncExecute {
          debug("State: Attempting to reset")
          currentState match {
            case Uninitialized => debug("Cannot restart. Input not running")
            case Suspended => debug("Cannot restart. Input not running")
            case Running => {
              // Goes through the public suspend and start, so each runs its own state check and
              // hook. Running becomes Suspended, then Running again.
              suspend()
              start
            }
          }
        }
      } finally {
        // Cleared in finally, so an exception during the cycle does not block later restarts.
        restartInProgress.set(false)
      }
    }
  }

  override def setBladePipeline(p: Pipeline[MessageGroup]) {
    syncExecute {
      debug("State: Attempting to initialize")
      currentState match {
        case Suspended => debug("Input already initialized")
        case Running => debug("Input already initialized")
        // Only the first call passes the pipeline to the parent. Later calls are ignored until
        // stop resets the state to Uninitialized.
        case Uninitialized => {
          debug("State: Setting to Suspended")
          currentState = Suspended
          super.setBladePipeline(p)
        }
      }
    }
  }

  override def suspended = currentState == Suspended

  override def running = currentState == Running

  def uninitialized = currentState == Uninitialized
}
