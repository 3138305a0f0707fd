package com.quavenor.util.io

import java.io.File
import java.nio.file.{Files, StandardCopyOption}

object CollectorFileUtil {

  /** Renames src to dest in one step, replacing dest, so readers see the old or the new file, never a partial one. */
  def moveFileAtomically(src: File, dest: File): Unit =
    Files.move(src.toPath, dest.toPath, StandardCopyOption.ATOMIC_MOVE)
}
