/*
 * Stores each sink of a SinkPipelineDirectory as its own JSON file and reloads them. Saving writes
 * a thread-suffixed temporary file, moves it atomically onto the sink's file name, then deletes
 * every other directory entry; loading parses every file and passes the resulting set to
 * configure.
 */
package com.quavenor.collector.blade.forwarding

import java.io.File
import java.nio.charset.Charset

import com.quavenor.collector.blade.forwarding.ForwardingRuleSerializer.{deserializeSingleSink, serializeSingleSink}
import com.quavenor.interchange.types.DataForwardSinkId
import com.quavenor.util.io.CollectorFileUtil
import com.quavenor.util.log.Logging
import org.apache.commons.io.FileUtils

class SinkPipelineDirectorySaver(sinkPipelineDirectory: SinkPipelineDirectory[_]) extends Logging {
  private def filename(sink: Sink): String = new DataForwardSinkId(sink.id) + ".json"

  private def save(sink: Sink, directory: File) {
    // The thread id suffix keeps concurrent saves of one sink from sharing a temporary file.
    val newFile = new File(directory, filename(sink) + ".new." + Thread.currentThread().getId)
    val destFile = new File(directory, filename(sink))

    val sinkString = serializeSingleSink(new SinkSetting(sink))
    // Write to a temporary file first, then move it into place atomically.
    try {
      FileUtils.write(newFile, sinkString, Charset.defaultCharset())

      CollectorFileUtil.moveFileAtomically(
        newFile, destFile)
    } finally {
      // Removes the temporary file if the write or move left it behind.
      if (newFile.exists()) {
        newFile.delete()
      }
    }
  }

  private def loadSink(file: File): Sink = {
    val string = FileUtils.readFileToString(file, Charset.defaultCharset())
    val sinkSetting = deserializeSingleSink(string)
    sinkSetting.sink
  }

  def save(directory: File) {
    val sinks = sinkPipelineDirectory.sinks
    debug("Saving sinks " + sinks.map(_.id) + " into file")
    sinks.filterNot(_.isInstanceOf[GenericArchiveSink]).foreach(save(_, directory))
    // Includes the names of skipped GenericArchiveSink sinks, so their existing files survive the
    // deletion below.
    val filesToKeep = sinks.toSet map filename
    if (directory.listFiles() != null) {
      for (f <- directory.listFiles()) {
        if (!filesToKeep.contains(f.getName)) {
          info(s"Delete sink json file ${f.getName}")
          f.delete()
        }
      }
    }
  }

  def load(directory: File) {
    debug("Loading sinks from " + directory)
    // listFiles returns null for a missing directory, which gives an empty list, so configure
    // receives an empty set.
    val files = Option(directory.listFiles()).toList.flatten
    val sinks = files map loadSink
    sinkPipelineDirectory.configure(sinks.toSet)
  }

}
