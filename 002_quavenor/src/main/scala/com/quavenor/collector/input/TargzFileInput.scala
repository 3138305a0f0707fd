/*
 * Reads a gzip-compressed tar file as a resumable log input for a wildcard blade, decoding with
 * the blade's charset. The stream factory reads fileName each time it runs, so the name may only
 * change once completed is true. stop always releases the reader, even when the parent stop
 * throws.
 */
package com.quavenor.collector.input

import java.io.FileInputStream
import java.util.zip.GZIPInputStream

import com.quavenor.collector.blade.wildcard.WildcardBlade

class TargzFileInput(val blade: WildcardBlade,
                     var fingerPrint: String,
                     @volatile var fileName: String,
                     @volatile var readPointer: Long,
                     var fpBytesUsed: Int)
  extends TarStreamInput(() => new GZIPInputStream(new FileInputStream(fileName))) with ResumableLogFileInput {
  decodingCharset = blade.decodingCharsetName

  def name = fileName

  def name_=(newName: String) = {
    // Only allow changing the file name after the stream is fully consumed.
    if (!completed) {
      throw new UnsupportedOperationException("no file name change for targz file before it is consumed")
    }

    fileName = newName
  }

  override def stop {
    try {
      super.stop
    } finally {
      releaseReader()
    }
  }
}
