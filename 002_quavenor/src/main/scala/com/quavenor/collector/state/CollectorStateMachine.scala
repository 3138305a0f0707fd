package com.quavenor.collector.state

/**
 * Collector state machine; tells whether the current state
 * allows a transition to online or offline.
 */
object CollectorStateMachine
  extends StateMachine("Collector") {

  import com.quavenor.collector.state.CollectorControl._

  /**
   * States are matched exactly, so Paused and Stopped are judged apart from their parent Online.
   */
  private val invalidStatesToOnline = Set(Upgrading, Deactivate, Flushing, Online, Paused)
  private val invalidStatesToOffLine = Set(Offline, Deactivate)

  def onlineTransittable = !invalidStatesToOnline.contains(getCurrentState)

  def offlineTransittable = !invalidStatesToOffLine.contains(getCurrentState)

}
