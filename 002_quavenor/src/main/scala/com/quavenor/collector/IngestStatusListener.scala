/*
 * Holds the current log ingest status, read from the remote configuration key "logIngestStatus",
 * and keeps it current through a change listener. Only the log sender's status is tracked; every
 * other sender type reads as Normal. Call initialize with LogSender before ingestStatus, since the
 * reference starts out null.
 */
package com.quavenor.collector

import java.util.concurrent.atomic.AtomicReference

import com.quavenor.collector.HTTPSenderType.HTTPSenderType
import com.quavenor.collector.canonical.IngestStatus
import com.quavenor.util.log.Logging

trait IngestStatusListener extends Logging {
  /**
   * AtomicReference lets the listener callback publish a new status that other threads calling
   * ingestStatus can see.
   */
  private val _currentLogIngestStatus = new AtomicReference[IngestStatus.Status]()
  private var _configuration: RemoteConfiguration = null
  private val _logIngestStatus = "logIngestStatus"

  def ingestStatus(senderName: HTTPSenderType) = senderName match {
    case HTTPSenderType.LogSender => _currentLogIngestStatus.get
    case _ => IngestStatus.Normal
  }

  /**
   * Falls back to Normal's name when the key is unset; withName fails on any value that isn't a
   * known status name.
   */
  private def newStatus() = IngestStatus.withName(_configuration.getString(_logIngestStatus, IngestStatus.Normal.toString))

  def initialize(configuration: RemoteConfiguration, senderName: HTTPSenderType) = {
    senderName match {
      case HTTPSenderType.LogSender =>
        _configuration = configuration
        _currentLogIngestStatus.set(newStatus())
        info(s"Initializing logIngestStatus ${_currentLogIngestStatus}")
        // Each change to the key re-reads and replaces the whole status.
        configuration.listen(_logIngestStatus, () => {
          val status = newStatus()
          _currentLogIngestStatus.set(status)
          info(s"LogIngestStatus is set to ${status.toString}")
        }, false)
      case _ =>
    }
  }
}
