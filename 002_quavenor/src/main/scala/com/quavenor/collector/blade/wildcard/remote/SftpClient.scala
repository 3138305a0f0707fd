package com.quavenor.collector.blade.wildcard.remote

import com.quavenor.collector.CollectorProperties.SftpClientRemoteFileRetries
import com.quavenor.collector.blade.wildcard.DirEntry
import com.quavenor.util.log.Logging
import com.trilead.ssh2._

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * An SFTP client that handles initialization and teardown of the underlying SFTP session and connection, and
 * exposes accessor functions of the underlying SFTPv3Client as Scala methods. The connection is silently reset
 * on errors other than the server's answers, and calls to the client fail only once the configured number of tries
 * has been exhausted.
 *
 * @param sshConfig a function that resolves to the SSH client configuration to use to connect to the specified host
 */
class SftpClient(sshConfig: => SshConnectionConfig) extends Logging {
  import SftpClient._
  /**
   * Guards connOpt and sftpOpt only; operations passed to withRetryAndReconnect run outside this
   * lock.
   */
  private val initLock: Object = new Object
  private val defaultSudoPath = "/bin/sudo"
  private val defaultSftpServerPath = "/usr/libexec/openssh/sftp-server"
  private var connOpt: Option[Connection] = None
  private var sftpOpt: Option[SFTPv3Client] = None

  private def open(): Unit = {
    initLock.synchronized {
      connOpt = Some(sshConfig.connect())
      if (sshConfig.enableSudoAccess) {
        info("initializing SFTP via sudo process")
        // Out of the build (README, "Parts out of the build"): no served trilead-ssh2 has this constructor.
        // sftpOpt = Some(new SFTPv3Client(connOpt.get, null, s"$defaultSudoPath $defaultSftpServerPath"))
      } else {
        sftpOpt = Some(new SFTPv3Client(connOpt.get))
      }
      info(s"initialized SFTP client to host ${sshConfig.host}")
    }
  }

  def close(): Unit = {
    initLock.synchronized {
      // Close errors are swallowed so both fields are always cleared; the SFTP session closes
      // before its connection.
      Try(sftpOpt.foreach(_.close()))
      sftpOpt = None
      Try(connOpt.foreach(_.close()))
      connOpt = None
      info(s"closed SFTP client with host ${sshConfig.host}")
    }
  }

  def openFileRO(fileName: String): SFTPv3FileHandle = {
    withRetryAndReconnect { sftp.openFileRO(fileName) }
  }

  def getRandomAccessFile(handle: SFTPv3FileHandle): SftpRandomAccessFile = {
    // Not retried, and the file keeps the client current at this call, so a later reconnect does
    // not reach it.
    new SftpRandomAccessFile(sftp, handle)
  }

  def stat(fileName: String): SFTPv3FileAttributes = {
    withRetryAndReconnect { sftp.stat(fileName) }
  }

  def canonicalPath(path: String): String = {
    withRetryAndReconnect { sftp.canonicalPath(path) }
  }

  def ls(path: String): IndexedSeq[_] = {
    // Converted inside the block so the whole listing is fetched within the retried call.
    withRetryAndReconnect { sftp.ls(path).asScala.toIndexedSeq }
  }

  def listDirectory(path: String): List[DirEntry] = {
    ls(path).flatMap { case entry: SFTPv3DirectoryEntry =>
      entry.filename match {
        case "." | ".." => None
        case _ => Some(DirEntry(entry.filename, entry.attributes.isDirectory))
      }
    }.toList
  }

  def withRetryAndReconnect[T](f: => T): T = {
    var numTries = 0
    do {
      numTries += 1
      try {
        return f
      } catch {
        // The server's answer to the request, such as no such file: the connection is kept.
        case e: SFTPException => throw e
        case e: Throwable =>
          // With a limit of 3, attempts 1 and 2 reset the connection and the third failure is
          // rethrown.
          if (numTries == MaxRetriesOnConnectionError) {
            error(e, s"failed to execute operation on host ${sshConfig.host} over SFTP; giving up")
            close()
            throw e
          } else {
            warn(e, s"failed to execute operation on host ${sshConfig.host} over SFTP on attempt $numTries; resetting connection and retrying")
            close()
            // If reconnecting throws here, the next attempt fails on the missing client and is
            // counted against the limit.
            Try(open())
          }
      }
    } while (true)
    // Never reached; the loop exits only by return or throw.
    throw new IllegalStateException()
  }

  /**
   * After a failed reconnect sftpOpt is None, so get throws and the retry loop counts that as a
   * failed attempt.
   */
  private def sftp: SFTPv3Client = initLock.synchronized {
    sftpOpt.get
  }

  // connect on construction
  open()
}

object SftpClient {
  val MaxRetriesOnConnectionError = SftpClientRemoteFileRetries.get()
}
