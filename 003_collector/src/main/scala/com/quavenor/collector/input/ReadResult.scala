package com.quavenor.collector.input

/**
 * One read of a StreamReader: the bytes consumed (line ends included) and the line, or null when
 * no line was read.
 */
case class ReadResult(bytesRead: Long, line: String)
