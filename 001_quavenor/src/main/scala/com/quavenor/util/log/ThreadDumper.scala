package com.quavenor.util.log

import java.lang.management.ManagementFactory

/** Writes the stacks of all live threads to the log at info level, as one message. */
object ThreadDumper extends Logging {

  def logThreadDump(): Unit = {
    val sb = new StringBuilder("Thread dump:\n")
    for (t <- ManagementFactory.getThreadMXBean.dumpAllThreads(true, true)) {
      sb.append('"').append(t.getThreadName).append("\" id=").append(t.getThreadId).append(' ').append(t.getThreadState)
      if (t.getLockName != null) sb.append(" on ").append(t.getLockName)
      if (t.getLockOwnerName != null) sb.append(" owned by \"").append(t.getLockOwnerName).append('"')
      sb.append('\n')
      for (frame <- t.getStackTrace) sb.append("\tat ").append(frame).append('\n')
      sb.append('\n')
    }
    info(sb.toString)
  }
}
