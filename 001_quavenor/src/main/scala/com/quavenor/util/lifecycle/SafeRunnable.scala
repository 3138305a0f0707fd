package com.quavenor.util.lifecycle

import com.quavenor.util.log.Logging

/**
 * A Runnable whose work goes in safeRun; anything it throws is logged instead of silently ending the thread.
 */
trait SafeRunnable extends Runnable with Logging {
  def safeRun: Unit

  override final def run(): Unit = try {
    safeRun
  } catch {
    case t: Throwable => error(t, s"Unexpected exception in ${getClass.getName}, it stops running")
  }
}
