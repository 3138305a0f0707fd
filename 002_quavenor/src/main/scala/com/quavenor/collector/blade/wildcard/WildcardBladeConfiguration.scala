/*
 * Holds a wildcard blade's mutable settings, its input-factory hook, and the persisted resume
 * state of each file: fingerprint, name, offset and fingerprint bytes.
 */
package com.quavenor.collector.blade.wildcard

import java.util.concurrent.atomic.AtomicReference

import com.quavenor.collector.input.ResumableLogFileInput

trait WildcardBladeConfiguration {
  def createInput(fileInfo: PersistedFileInfo): ResumableLogFileInput
  var pathExp = ""
  var blacklist = ""
  var denylist = ""
  var scanInterval = 1000L
  var configuredMaxThreads = 6
  var maxAgeDays = 100 * 365
  var forceTail = false

  /**
   * An override set here, even from another thread, wins over configuredMaxThreads, and setting
   * None falls back to it.
   */
  private val overridenMaxThreads = new AtomicReference[Option[Int]](None)
  def overrideMaxThreads(maxThreads: Option[Int]) {
    overridenMaxThreads.set(maxThreads)
  }

  def maxThreads = overridenMaxThreads.get().getOrElse(configuredMaxThreads)
}

class PersistedFileInfo(var fingerPrint: String, var name: String, var offset: Long, var fpBytesUsed: Int)

object PersistedFileInfo {
  /**
   * The default offset of 0 starts reading at the beginning of the file.
   */
  def apply(f: FileInfo, offset: Long = 0L) = new PersistedFileInfo(f.fingerPrint, f.name, offset, f.fpBytes)
}
