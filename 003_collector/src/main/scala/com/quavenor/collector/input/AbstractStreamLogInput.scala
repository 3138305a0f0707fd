package com.quavenor.collector.input

import com.quavenor.collector.canonical.thirdparty.CollectionServiceType

trait AbstractStreamLogInput extends LogFileInput with SafeStreamReader with BladeThrottledLogging[String] {

  override def shouldUseLargeLine: Boolean = {
    // A null blade yields false; large lines are used only when some third-party resource is an
    // AWS CloudTrail bucket.
    Option(blade).toList
      .flatMap(b => b.thirdPartyRef)
      .exists(_.resources.exists(res => res.serviceType == CollectionServiceType.AwsCloudTrailBucket))
  }

  /**
   * Converts the current read byte offset into a String to be saved.
   */
  override def getPositionToSave: String = readPointer.toString

  /**
   * Last saved position, or "0" when none is known.
   */
  override def savedPosition: String = Option(_savedPosition).getOrElse("0")

  /**
   * Restores the byte offset to continue reading the stream from.
   */
  override def restoreLastStoredPosition(pos: String): Unit = {
    // toLong throws on a non-numeric string before either field changes, so a bad position leaves
    // the old one intact.
    readPointer = pos.toLong
    _savedPosition = pos
  }

  /**
   * Should we really run ?
   */
  override def inputRunning = running && !suspended

  /**
   * Forwards a read line into the pipeline.
   */
  override def processReadResult(line: String): Unit = pipeline << line

  // SPECIAL BASE Initialization
  override def inputSyncExecuteIfNotStopped(op: => Unit) = syncExecuteIfNotStopped(op)
  // SPECIAL Initialization
  _savedPosition = readPointer.toString

  override def EofCheckHelper: () => Boolean = (() => !dynamicContent || !running || suspended)

}
