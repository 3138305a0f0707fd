/*
 * Turns a single JSON blade file into source JSON for a JsonSyncManager, reporting its
 * modification time and rendering its content through the shared merge-and-render helpers.
 */
package com.quavenor.collector

import java.io.File

import com.quavenor.collector.auth.{CollectorRegistrationManager, RegistrationFailedException, UpdateFailedException}
import org.json4s.JsonAST.JValue

class JsonFileSyncManager(val bladeFile: File, override val registrationManager: CollectorRegistrationManager) extends JsonSyncManager {

  /**
   * The extension check runs before the existence check, so a missing non-JSON path reports the
   * extension error; both failures throw UpdateFailedException.
   */
  override def lastModifiedTime: Long = {
    if (!JsonSyncManager.isJson(bladeFile)) {
      throw new UpdateFailedException(" * Could not synchronize blade, the given file is not a json file")
    }

    if (!bladeFile.exists()) {
      throw new UpdateFailedException(s" * ERROR: Could not find file: ${bladeFile.getAbsolutePath}. Sources not synchronized\n")
    }

    bladeFile.lastModified()
  }

  /**
   * Checks only that the file exists, not its extension, and signals absence with
   * RegistrationFailedException instead.
   */
  override def generateSourceJson(): String = {
    if (!bladeFile.exists()) {
      throw new RegistrationFailedException(s" * ERROR: Could not find file: ${bladeFile.getAbsolutePath}. Sources not synchronized\n")
    }

    JsonFileSyncManager.generateSourceJson(bladeFile)
  }
}

object JsonFileSyncManager {
  def generateSourceJson(bladeFile: File): String = {
    // A one-element list lets the multi-file merge be reused for a single file.
    val contentAndNameOfJsonFile: List[FileContentAndPath] = List(JsonSyncManager.readContentFromFile(bladeFile))

    val mergedJson: JValue = JsonSyncManager.mergeIndividualJsons(contentAndNameOfJsonFile)
    JsonSyncManager.renderJson(mergedJson)
  }
}
