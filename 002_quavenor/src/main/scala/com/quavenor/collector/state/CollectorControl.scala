/*
 * Defines the collector's control events as trait methods and its tree of states under Root. apply
 * rebuilds those states, wires transitions and builds a CollectorControl proxy through
 * CollectorStateMachine, which starts in Initializing.
 */
package com.quavenor.collector.state

import org.apache.mina.statemachine.event.Event
import org.apache.mina.statemachine.State

trait CollectorControl {
  def online

  def offline

  def start

  def stop

  def deactivate

  def upgrading

  def pause

  def registerRequired

  def configured

  def flushing

  def exit
}

object CollectorControl {
  /**
   * Kept as vars because apply replaces every state with a fresh instance on each call.
   */
  var Root = new State("Root")

  var Initializing = new State("Initializing", Root)

  var Offline = new State("Offline", Root)

  var Online = new State("Online", Root)

  var Deactivate = new State("Deactivate", Root)

  var Upgrading = new State("Upgrading", Root)

  var Paused = new State("Paused", Online)

  var Stopped = new State("Stopped", Online)

  var Exit = new State("Exit", Root)

  var Flushing = new State("Flushing", Root)

  // Rebuilds the states and returns a proxy driven by the collector state machine.
  def apply(onError: (Event) => Unit): CollectorControl = {
    // Every child below is built from the Root, Online and other State objects assigned just above
    // it, so these assignments must stay in this order.
    Root = new State("Root")
    Initializing = new State("Initializing", Root)
    Offline = new State("Offline", Root)
    Online = new State("Online", Root)
    Deactivate = new State("Deactivate", Root)
    Upgrading = new State("Upgrading", Root)
    Paused = new State("Paused", Online)
    Stopped = new State("Stopped", Online)
    Exit = new State("Exit", Root)
    Flushing = new State("Flushing", Online)

    // Registered on Root, the ancestor of every other state, under the wildcard event name with no
    // target state, handing unmatched events to onError.
    ScalaTransition.transition(Root, "*", null)(onError)
    // Each noop pairs a state with an event named after one of the trait's methods.
    ScalaTransition.noop(Online, "online")
    ScalaTransition.noop(Offline, "offline")
    ScalaTransition.noop(Deactivate, "deactivate")
    ScalaTransition.noop(Upgrading, "upgrading")
    ScalaTransition.noop(Flushing, "flushing")
    ScalaTransition.noop(Stopped, "registerRequired")
    ScalaTransition.noop(Paused, "configured")
    CollectorStateMachine.apply(classOf[CollectorControl], Array(Root, Initializing, Offline, Flushing, Online,
      Paused, Stopped, Deactivate, Upgrading, Exit), Initializing)
  }
}
