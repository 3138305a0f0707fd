/*
 * A directory node that resolves scan paths through the scanner's SFTP client. It stats and
 * canonicalizes paths into directory or file metadata, lists directories, opens read-only buffered
 * streams and creates child nodes on the same scanner. Each call reports health for its path to
 * the blade: stat calls use the invalid-path tracker, while listing and opening use the
 * access-denied tracker. Metadata and listing failures become None or an empty list, but stream
 * failures are rethrown.
 */
package com.quavenor.collector.blade.wildcard.remote

import java.io.InputStream

import com.quavenor.collector.blade.wildcard.{DirEntry, DirMeta, DirectoryNode, FileMeta}
import com.quavenor.collector.health.tracker.model.{CollectionInvalidFilePathTracker, CollectionPathAccessDeniedTracker, InstalledCollectorTrackerIdentity}

class RemoteDirectoryNode(scanner: RemoteDirectoryBladeScanner, parentPathOpt: Option[String], pathExp: String)
  extends DirectoryNode(parentPathOpt, pathExp, _ => false) {

  private def invalidFilePathTracker(path: String) = new CollectionInvalidFilePathTracker(path)
  private def pathAccessDeniedTracker(path: String) = new CollectionPathAccessDeniedTracker(path)

  def sftpClient: Option[SftpClient] = scanner.sftpClient

  override protected def separator: String = "/"

  protected[remote] def getDirMetadata(path: String): Option[DirMeta] = {
    try {
      sftpClient match {
        case Some(client) =>
          val attr = client.stat(path)
          updateHealthStatus(invalidFilePathTracker(path), true)

          Some(DirMeta(
            client.canonicalPath(path),
            attr.mtime * 1000L // convert to ms
          ))
        case None =>
          // Thrown only to reach the catch below, so a missing client is recorded as an invalid
          // path and yields None.
          throw new IllegalStateException("Missing SFTP client")
      }
    } catch {
      case e: Exception =>
        updateHealthStatus(invalidFilePathTracker(path), false)
        None
    }
  }

  protected def getFileMetadata(path: String): Option[FileMeta] = {
    try {
      sftpClient match {
        case Some(client) =>
          val attr = client.stat(path)
          updateHealthStatus(invalidFilePathTracker(path), true)

          Some(FileMeta(
            client.canonicalPath(path),
            attr.mtime * 1000L, // convert to ms
            attr.size
          ))
        case None =>
          throw new IllegalStateException("Missing SFTP client")
      }
    } catch {
      case e: Exception =>
        updateHealthStatus(invalidFilePathTracker(path), false)
        None
    }
  }

  protected[remote] def listDirectory(path: String): List[DirEntry] = {
    try {
      sftpClient match {
        case Some(client) =>
          val dirEntryList = client.listDirectory(path)
          updateHealthStatus(pathAccessDeniedTracker(path), true)

          dirEntryList
        case None =>
          throw new IllegalStateException("Missing SFTP client")
      }
    } catch {
      case e: Exception =>
        // An access failure yields an empty listing, so the scan sees the directory as having no
        // entries.
        updateHealthStatus(pathAccessDeniedTracker(path), false)
        List.empty
    }
  }

  /**
   * Child nodes share this scanner, so they see its current client, and they record this node's
   * path as their parent.
   */
  protected def newDirectoryNode(parentPath: String, pathExp: String): DirectoryNode = {
    new RemoteDirectoryNode(scanner, Some(parentPath), pathExp)
  }

  protected[remote] def getInputStream(path: String): InputStream = {
    try {
      sftpClient match {
        case Some(client) =>
          val inputStream = client
            .getRandomAccessFile(client.openFileRO(path))
            .bufferedInputStream(closeRaf = true)
          updateHealthStatus(pathAccessDeniedTracker(path), true)

          inputStream
        case None => throw new IllegalStateException("Missing SFTP client")
      }
    } catch {
      case e: Exception =>
        updateHealthStatus(pathAccessDeniedTracker(path), false)
        // Unlike the metadata methods, this method rethrows the failure after recording it, so
        // callers must handle it.
        throw e
    }
  }

  private def updateHealthStatus(identifier: InstalledCollectorTrackerIdentity, isHealthy: Boolean): Unit = {
    scanner.blade.updateHealthStatusForIdentifier(identifier, isHealthy)
  }
}
