package com.quavenor.collector.blade.wildcard

// metadata of the file at path
case class FileMeta(
    path: String,
    lastModified: Long,
    size: Long,
    staticContent: Boolean = false
)

// metadata of the directory at path
case class DirMeta(
    path: String,
    lastModified: Long
)

// if isDir == false then this is a file, otherwise a directory
case class DirEntry(
    name:  String,
    isDir: Boolean
)

case class FileInfo(
    metadata: FileMeta,
    fingerPrint: String,
    fpBytes: Int,
    var backlog: Boolean = false
) {
  def name = metadata.path
  def lastModified = metadata.lastModified
  def size = metadata.size
  def staticContent = metadata.staticContent

  override def toString(): String =
    "name=%s fingerPrint=%s size=%s lastModified=%s fpBytes=%s staticContent=%s"
      .format(metadata.path, fingerPrint, metadata.size, metadata.lastModified, fpBytes, staticContent)

  /**
   * Hashes only the fingerprint to match equals, so changing backlog never moves an entry in a
   * hash set or map.
   */
  override def hashCode(): Int = fingerPrint.hashCode

  // Two FileInfo objects are equal when their fingerprints match
  override def equals(obj: scala.Any): Boolean = obj match {
    // Files at different paths with the same fingerprint are equal; a set keeps only one.
    case fileInfo: FileInfo => fileInfo.fingerPrint.equals(fingerPrint)
    case _ => false
  }
}
