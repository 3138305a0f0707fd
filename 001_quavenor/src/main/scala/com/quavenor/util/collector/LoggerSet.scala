package com.quavenor.util.collector

/** Logger names, read from a comma-separated list such as "com.a.B, com.c"; blank entries are dropped. */
case class LoggerSet(loggers: Set[String])

object LoggerSet {
  def apply(names: String): LoggerSet =
    LoggerSet(Option(names).getOrElse("").split(',').map(_.trim).filter(_.nonEmpty).toSet)
}
