/*
 * Scans a remote directory tree over SFTP. start opens one SftpClient from the blade's SSH config
 * and reports connect success or failure to the blade's health tracker. scanDirectoryImpl probes
 * the channel, runs the inherited scan and logs how long it took. stop closes and clears the
 * client, and directory nodes read the client through this scanner.
 */
package com.quavenor.collector.blade.wildcard.remote

import com.quavenor.collector.blade.wildcard.DirectoryBladeScanner
import com.quavenor.collector.blade.wildcard.DirectoryNode
import com.quavenor.collector.health.tracker.model.CollectionRemoteConnectionFailedTracker
import com.quavenor.util.time.TimeConstants.TimeIntWrapper
import com.quavenor.util.time.TimeSource

class RemoteDirectoryBladeScanner(val blade: RemoteWildcardBlade, config: Map[String, Any]) extends DirectoryBladeScanner(config) with TimeSource {
  def sshConfig: Option[SshConnectionConfig] = blade.sshConfig

  var sftpClient: Option[SftpClient] = None
  private val remoteConnectionFailedTracker = new CollectionRemoteConnectionFailedTracker

  override protected def defaultInterval: Long = 30 secondsAsMs

  override def start {
    super.start
    // orElse keeps an existing client, so a repeated start opens no second connection; without an
    // SSH config the client stays None.
    sftpClient = sftpClient.orElse {
      try {
        sshConfig match {
          case Some(config) =>
            val sftpClient = Some(new SftpClient(config))
            blade.updateHealthStatusForIdentifier(remoteConnectionFailedTracker, true)
            sftpClient
          case None =>
            warn("No SSH Configuration found")
            None
        }
      } catch {
        case t: Exception => {
          blade.updateHealthStatusForIdentifier(remoteConnectionFailedTracker, false)
          error(t, "Unable to connect")
          None
        }
      }
    }
  }

  override def stop {
    super.stop
    sftpClient.foreach(_.close())
    // Clearing the client lets the next start reconnect.
    sftpClient = None
  }

  override protected def scanDirectoryImpl() = {
    sftpClient match {
      // With no client, the scan yields None rather than failing.
      case None => None
      case Some(client) =>
        try {
          client.canonicalPath("/") // throws exception if sftp channel is not connected...
          val thread = Thread.currentThread()
          // Renames the calling thread: blade id 255 on host h gives
          // Blade00000000000000FF-Scanner-h.
          thread.setName("Blade%016X-Scanner-%s".format(bladeId, sshConfig.map(_.host).getOrElse("UnknownHost")))
          val start = now
          val files = super.scanDirectoryImpl()
          info("remote directory scan took " + (now - start) + " ms")
          files
        } catch {
          case ex: Exception => {
            error(ex, "Unable to scan remote directory")
            None
          }
        }
    }
  }

  protected def getDirectoryNode(pathExp: String): DirectoryNode = new RemoteDirectoryNode(this, None, pathExp)
}
