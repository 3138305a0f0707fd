/*
 * Helpers for copying, merging and deleting file trees, gzip-compressing and inflating single
 * files beside the original, checking a file for a gzip header, summing file sizes under a
 * directory and creating hidden files. The methods keep no shared state. The two gzip methods open
 * their streams one after another and close the ones already open if a later constructor throws. A
 * read or write IOException makes them return None.
 */
package com.quavenor.collector.util

import java.io.{File, FileInputStream, FileOutputStream, IOException}
import java.nio.file.{Files, Paths}
import java.util.zip.{GZIPInputStream, GZIPOutputStream, ZipException}

import com.quavenor.util.collector.MediaType
import org.apache.commons.io.FileUtils

/**
 * File utility functions.
 */
object CollectorFileUtils {

  /**
   * Copies fileSrc into a same-named subdirectory of fileDest, so /a/logs copied to /b becomes
   * /b/logs. An entry whose absolute path is in ignoredFiles is skipped, and so is its subtree.
   */
  def copyDirectoryToDirectory(fileSrc: File, fileDest: File, ignoredFiles: Seq[String] = Nil) {
    if (fileDest.exists() && !fileDest.isDirectory) {
      throw new IllegalArgumentException("Destination " + fileDest + " is not a directory");
    }
    val to: File = new File(fileDest, fileSrc.getName)
    FileUtils.copyDirectory(fileSrc, to, new java.io.FileFilter() {
      def accept(pathname: java.io.File): Boolean = !ignoredFiles.contains(pathname.getAbsolutePath)
    })
  }

  /**
   * Deletes depth first but keeps every path in ignoredFiles. A directory that still holds an
   * ignored entry stays, and so do all its ancestors. A missing file does nothing.
   */
  def safeClean(file: File, ignoredFiles: Seq[String] = Nil) {
    if (file.exists()) {
      if (!ignoredFiles.contains(file.getAbsolutePath)) {
        if (file.isDirectory) {
          file.listFiles().foreach(f => safeClean(f, ignoredFiles))
          // delete the directory only if nothing is left in it
          if (!file.listFiles().isEmpty) {
            return
          }
        }
        FileUtils.deleteQuietly(file)
      }
    }
  }

  /**
   * Files already in the target are overwritten and others there are kept, which is the merge. The
   * source is then deleted quietly, so a failed delete leaves it in place.
   */
  def moveToDirectoryMergingFiles(fileSrc: File, fileDest: File) {
    if (fileSrc.isFile) {
      FileUtils.copyFileToDirectory(fileSrc, fileDest)
    } else {
      FileUtils.copyDirectoryToDirectory(fileSrc, fileDest)
    }
    FileUtils.deleteQuietly(fileSrc)
  }

  /**
   * Writes a sibling named destinationFileName, or the name plus ".gzip", so data.csv becomes
   * data.csv.gzip. Failures while opening streams propagate, and IOExceptions while copying return
   * None.
   */
  def gzipAndSaveFile(file: File, destinationFileName: Option[String] = None): Option[File] = {
    val gzipFile = new File(file.getParent, destinationFileName getOrElse(file.getName + ".gzip"))
    val fileInputStream = new FileInputStream(file)
    val fileOutputStream = try new FileOutputStream(gzipFile) catch {
      case e: Exception => { fileInputStream.close(); throw e }
    }
    val gzipOutputStream = try new GZIPOutputStream(fileOutputStream) catch {
      case e: Exception => { fileOutputStream.close(); fileInputStream.close(); throw e }
    }
    try {
      try {
        val buffer: Array[Byte] = new Array[Byte](1024)
        var len: Int = 0
        // Reads 1024-byte chunks until read returns -1 and writes only the bytes actually read.
        while (len != -1) {
          len = fileInputStream.read(buffer)
          if (len != -1) {
            gzipOutputStream.write(buffer, 0, len)
          }
        }
        // Closing before returning writes the gzip trailer, so the file is complete when the
        // caller gets it.
        gzipOutputStream.close()
        return Some(gzipFile)
      }
      catch {
        case e: IOException => {
          return None
        }
      }
    }
    finally {
      try {
        // On success the gzip stream, with its trailer, was closed above; these release the streams after a failure.
        gzipOutputStream.close()
        fileOutputStream.close()
        fileInputStream.close()
      } catch {
        case e: IOException => {
          //do nothing
        }
      }
    }
  }

  /**
   * Inflates file into a sibling named destinationFileName, or the name plus "_unzip". A file that
   * is not gzip fails in the GZIPInputStream constructor, outside the inner try, so the exception
   * propagates instead of giving None.
   */
  def getUnzippedFile(file: File, destinationFileName: Option[String] = None): Option[File] = {
    val unzippedFile = new File(file.getParent, destinationFileName getOrElse(file.getName + "_unzip"))
    val buffer = new Array[Byte](1024)
    val fileInputStream = new FileInputStream(file)
    val gZIPInputStream = try new GZIPInputStream(fileInputStream) catch {
      case e: Exception => { fileInputStream.close(); throw e }
    }
    val fileOutputStream = try new FileOutputStream(unzippedFile) catch {
      case e: Exception => { gZIPInputStream.close(); throw e }
    }
    try {
      try {
        var bytesRead = gZIPInputStream.read(buffer)
        while (bytesRead > 0) {
          fileOutputStream.write(buffer, 0, bytesRead)
          bytesRead = gZIPInputStream.read(buffer)
        }
        return Some(unzippedFile)
      }
      catch {
        case i: IOException => {
          return None
        }
      }
    }
    finally {
      try {
        gZIPInputStream.close()
        fileOutputStream.close()
      } catch {
        case i: IOException => {
          //do nothing
        }
      }
    }
  }

  /**
   * Epoch milliseconds from NIO basic attributes. Where the file system has no creation time, the
   * value is implementation-specific.
   */
  def getCreationTime(file: File): Long = {
    val attrs = Files.readAttributes(file.toPath, classOf[java.nio.file.attribute.BasicFileAttributes])
    attrs.creationTime.toMillis
  }

  /**
   * Throws ZipException when the header is not gzip. Any other IOException is swallowed, so a
   * missing or empty file also returns normally.
   */
  def testIfGzip(file: File): Unit = {
    var fileInputStream: FileInputStream = null
    var gZIPInputStream: GZIPInputStream = null
    try {
      fileInputStream = new FileInputStream(file)
      gZIPInputStream = new GZIPInputStream(fileInputStream)
    }
    catch {
      case z: ZipException => {
        throw z
      }
      case i: IOException => {
        None
      }
    }
    finally {
      try {
        if (gZIPInputStream != null) gZIPInputStream.close()
        if (fileInputStream != null) fileInputStream.close()
      } catch {
        case i: IOException => {
          //do nothing
        }
      }
    }
  }

  /**
   * Sums the lengths of regular files at any depth. The walk stream holds directory handles, so it
   * is closed in finally.
   */
  def sizeOfDirectory(path: String): Long = {
    val directory = Paths.get(path)
    val walk = Files.walk(directory)
    try {
      walk.filter((path) => path.toFile().isFile())
         .mapToLong((path) => path.toFile().length()).sum()
    } finally {
      walk.close()
    }
  }

  /**
   * When MediaType.isWindows is false, the name gets a leading dot, so ("/tmp", "lock") gives
   * /tmp/.lock. If the file already exists, createNewFile leaves it as it is.
   */
  def createHiddenFile(parentPath: String, fileName: String): File = {
    if (MediaType.isWindows) {
      val file = new File(parentPath, fileName)
      file.createNewFile()
      file
    } else {
      val file = new File(parentPath + "/." + fileName)
      file.createNewFile()
      file
    }
  }

}
