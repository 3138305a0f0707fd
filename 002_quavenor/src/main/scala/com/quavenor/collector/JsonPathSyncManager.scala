/*
 * Builds one JSON string from the JSON files directly inside a directory, and reports when that
 * directory last changed. The class delegates building to its companion object, which reads each
 * file's content and path, merges them and renders the result.
 */
package com.quavenor.collector

import java.io.File

import com.quavenor.collector.auth.CollectorRegistrationManager

class JsonPathSyncManager(val bladePath: File, override val registrationManager: CollectorRegistrationManager) extends JsonSyncManager {
  // Newest modification time of the directory itself and the JSON files in it.
  def lastModifiedTime = {
    val jsonFiles: List[File] = bladePath.listFiles.filter(file => JsonSyncManager.isJson(file)).toList
    (bladePath.lastModified :: jsonFiles.map(_.lastModified)).max
  }

  def generateSourceJson(): String = JsonPathSyncManager.generateSourceJson(bladePath)
}

object JsonPathSyncManager {
  def generateIndividualSourceJsons(bladeFile: java.io.File): List[FileContentAndPath] = {
    val arrayOfJsonFiles = bladeFile.listFiles
      .filter(file => JsonSyncManager.isJson(file))

    // Files are read in whatever order listFiles returns them.
    arrayOfJsonFiles.toList.map { file =>
      JsonSyncManager.readContentFromFile(file)
    }
  }

  def generateSourceJson(bladePath: File): String = {
    val contentAndNameOfJsonFiles = generateIndividualSourceJsons(bladePath)

    JsonSyncManager.renderJson(JsonSyncManager.mergeIndividualJsons(contentAndNameOfJsonFiles))
  }
}
