/*
 * Scans each path expression of a file-matching command and returns, per expression, up to a
 * per-path limit of matching files with name, modification time and size.
 */
package com.quavenor.collector.command

import com.quavenor.collector.blade.wildcard.LocalDirectoryNode

class FileMatchingProcessor extends CommandProcessor {
  override def processInternal(cmd: Command): Option[CommandResult] = {
    // Throws ClassCastException if handed any other command type.
    val command = cmd.asInstanceOf[FileMatchingCommand]
    val result = command.getPaths map { pathExpr =>
      val dn = new LocalDirectoryNode(None, pathExpr)
      // The limit applies to each path separately, not to the total.
      val matchingFiles = dn.scan() take command.getLimitPerPath map (_._2) map (fileInfo => MatchingFile(fileInfo.name, fileInfo.lastModified, fileInfo.size)) toArray
      val tuple = PathExpressionFilesTuple(pathExpr, matchingFiles)
      tuple
    }
    Some(FileMatchingResult(command.id, result))
  }
}
