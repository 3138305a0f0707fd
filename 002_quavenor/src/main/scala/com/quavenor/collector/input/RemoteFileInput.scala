/*
 * Reads one file over SFTP for a wildcard collector, holding at most one client at a time. start
 * connects if no client is held, while reads and metadata lookups reconnect on demand when the
 * client is missing. stop closes and clears the client. Each connection attempt reports healthy or
 * unhealthy to the blade.
 */
package com.quavenor.collector.input

import com.quavenor.collector.blade.wildcard.FileMeta
import com.quavenor.collector.blade.wildcard.remote.{SftpClient, SshConnectionConfig, RemoteWildcardBlade}
import com.quavenor.collector.health.tracker.model.CollectionRemoteConnectionFailedTracker
import com.quavenor.util.io.SimpleRandomAccessFile

class RemoteFileInput(val blade: RemoteWildcardBlade,
                      var fingerPrint: String,
                      @volatile var fileName: String,
                      @volatile var readPointer: Long,
                      var fpBytesUsed: Int)
  extends WildcardFileInput {

  /**
   * Created once per input and passed with every connection result, so success and failure updates
   * share one tracker.
   */
  private val remoteConnectionFailedTracker = new CollectionRemoteConnectionFailedTracker()

  private var sftpClient: Option[SftpClient] = None

  def sshConfig: Option[SshConnectionConfig] = blade.sshConfig

  override def host: String = sshConfig.map(_.host).getOrElse(_host)

  override def start {
    super.start
    // orElse keeps an existing client, so a repeated start opens no second connection.
    sftpClient = sftpClient.orElse(sftpConnect())
  }

  /**
   * Never throws: a missing config or a failed connect yields None, and a failed connect also
   * marks health unhealthy.
   */
  def sftpConnect() : Option[SftpClient] = {
    sshConfig match {
      case Some(config) =>
        try {
          val sftpClientOpt = Some(new SftpClient(config))
          blade.updateHealthStatusForIdentifier(remoteConnectionFailedTracker, isHealthy = true)
          sftpClientOpt
        } catch {
          case e: Exception => {
            blade.updateHealthStatusForIdentifier(remoteConnectionFailedTracker, isHealthy = false)
            this.error(e, s"Unable to connect")
            None
          }
        }
      case None =>
        this.warn(s"No SSH Configuration found")
        None
    }
  }

  def establishConnectionIfNeeded(sleepTimeMs: Long = 1000L) {
    // The pause follows any attempt, successful or not, delaying the first use by 1000 ms by
    // default.
    if (sftpClient.isEmpty) {
      sftpClient = sftpConnect()
      sleep(sleepTimeMs)
    }
  }

  override def stop {
    super.stop
    sftpClient.foreach(_.close())
    sftpClient = None
  }

  override protected def getRandomAccessFile(): SimpleRandomAccessFile = {
    establishConnectionIfNeeded()

    sftpClient match {
      case Some(client) => {
        val handle = client.openFileRO(fileName)
        client.getRandomAccessFile(handle)
      }
      // Reached when reconnecting failed, whereas getFileMetadata returns None in the same case.
      case None => throw new IllegalStateException(s"Missing SFTP client")
    }
  }

  override protected def getFileMetadata(): Option[FileMeta] = {
    establishConnectionIfNeeded()

    sftpClient match {
      case Some(client) => {
        try {
          val attr = client.stat(fileName)
          // mtime arrives in seconds, so 5 becomes 5000 ms.
          Some(FileMeta(
            fileName,
            lastModified = 1000L * attr.mtime, //server reports lastModified in seconds
            size = attr.size))
        } catch {
          // Any stat failure gives None instead of an exception.
          case _ : Exception => None
        }
      }
      case None => None
    }
  }
}
