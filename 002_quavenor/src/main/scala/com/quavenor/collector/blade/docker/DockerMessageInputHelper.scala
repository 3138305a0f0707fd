package com.quavenor.collector.blade.docker

import com.quavenor.collector.input.LogInput

/**
 * Maps Docker messages onto the generic log-input accessors. withLogLine overwrites the original
 * message's content in place and returns that same object.
 */
trait DockerMessageInputHelper[O <: DockerMessage] extends DockerInput[O] with LogInput[O] {

  override def getLogLine(logEntry : O): String = logEntry.content
  
  override def getTimestamp(logEntry : O): Long = logEntry.timeStamp
  
  override def withLogLine(origin : O, logLine: String): O = {
    origin.setContent(logLine)
    origin
  }
}
