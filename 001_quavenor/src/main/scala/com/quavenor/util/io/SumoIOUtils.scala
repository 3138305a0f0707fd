package com.quavenor.util.io

import java.io.{Closeable, IOException}

/** Stream helpers. */
object SumoIOUtils {

  /** Closes the stream, ignoring null and any IOException from close. */
  def closeQuietly(c: Closeable): Unit =
    if (c != null) try c.close() catch { case _: IOException => () }
}
