/*
 * Reads wildcard-matched files from local disk. createInput picks an input that can read tar.gz or
 * a controlled plain-file input for each file, resuming at its persisted offset, and getScanner
 * supplies the local directory scanner.
 */
package com.quavenor.collector.blade.wildcard

import com.quavenor.collector.CollectorProperties
import com.quavenor.collector.blade.BladeContext
import com.quavenor.collector.input.{ControlledLocalFileInput, TargzFileInput}

class LocalWildcardBlade(context: BladeContext) extends WildcardBlade(context) {
  override def getScanInterval(configuration: Map[String, String]): Long =
    // Takes the larger of the two values, so a 5000 ms local setting and a 1000 ms parent result
    // give 5000 ms.
    math.max(CollectorProperties.LocalWildcardBladeScanInterval.get, super.getScanInterval(configuration))

  override def createInput(fileInfo: PersistedFileInfo) = {
    // decide based on compression-typ to use or not
    val input = if (fileInfo.name.endsWith("tar.gz") ||
      (fileInfo.name.endsWith(".gz") && !CollectorProperties.BlockGzFiles.get)) {
        // Names ending in tar.gz always come here; other .gz names come here only when
        // BlockGzFiles is off.
        new TargzFileInput(this, fileInfo.fingerPrint, fileInfo.name, fileInfo.offset, fileInfo.fpBytesUsed)
    } else {
      new ControlledLocalFileInput(this, fileInfo.fingerPrint, fileInfo.name, fileInfo.offset, fileInfo.fpBytesUsed)
    }

    if (context != null) {
      // An enforcer is attached only when one is returned for this input's blockEvents value.
      context.quotaEnforcer(input.blockEvents()) foreach input.setQuotaEnforcer
    }

    input
  }

  protected def getScanner(config: Map[String, Any]) = new LocalDirectoryBladeScanner(config, Some(this)) with BladeScannerResourceManager
}
