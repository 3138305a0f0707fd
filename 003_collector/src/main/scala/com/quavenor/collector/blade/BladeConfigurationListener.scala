package com.quavenor.collector.blade

/**
 * Told after a set of blades has been configured (stackable: implementations call super first).
 */
trait BladeConfigurationListener {
  def bladesConfigured(newBlades: List[Blade], oldBlades: List[Blade], bladesRestarted: List[Blade]): Unit
}
