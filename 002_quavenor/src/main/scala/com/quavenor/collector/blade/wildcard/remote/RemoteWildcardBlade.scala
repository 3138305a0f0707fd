/*
 * Reads log files from a remote host as a wildcard blade. Parse records the SSH settings from the
 * configuration before the base parsing runs. Each persisted file record becomes a remote input
 * that resumes from its saved fingerprint and offset. Directories are scanned remotely with
 * resource management mixed in.
 */
package com.quavenor.collector.blade.wildcard.remote

import com.quavenor.collector.blade.wildcard.{BladeScannerResourceManager, PersistedFileInfo, WildcardBlade}
import com.quavenor.collector.blade.BladeContext
import com.quavenor.collector.input.{RemoteFileInput, ResumableLogFileInput}
import com.quavenor.interchange.types.SourceId

class RemoteWildcardBlade(context: BladeContext) extends WildcardBlade(context) {
  @volatile var sshConfig: Option[SshConnectionConfig] = None

  override def parse(configuration: Map[String, String]) = {
    val sshConfig = SshConnectionConfig.fromConfig(configuration)
    this.sshConfig = Some(sshConfig)
    super.parse(configuration)
  }

  def createInput(fileInfo: PersistedFileInfo): ResumableLogFileInput = {
    val input = new RemoteFileInput(
      this,
      fileInfo.fingerPrint,
      fileInfo.name,
      fileInfo.offset,
      fileInfo.fpBytesUsed)

    if (context != null) {
      // A quota enforcer is attached only when a context exists and it returns one for this input.
      context.quotaEnforcer(input.blockEvents) foreach {input.setQuotaEnforcer}
    }
    input
  }

  protected def getScanner(config: Map[String, Any]) = new RemoteDirectoryBladeScanner(this, config) with BladeScannerResourceManager

  override def getWorkerThreadName(threadNumber: Int): String = {
    // Before parse runs, the host part reads "UnknownHost".
    s"WCBlade-${new SourceId(id)}-${sshConfig.map(_.host).getOrElse("UnknownHost")}-$threadNumber"
  }
}
