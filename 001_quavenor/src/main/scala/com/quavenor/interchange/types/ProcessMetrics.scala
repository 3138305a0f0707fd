package com.quavenor.interchange.types

/**
 * Selects running processes: every field that is set must match (pid exactly, the others as
 * whole-string regexes); see ProcessResolver.
 */
case class ProcessMatcher(pid: Option[Long] = None,
                          name: Option[String] = None,
                          binPath: Option[String] = None,
                          workingDir: Option[String] = None,
                          arguments: Option[String] = None)

/**
 * The metrics to collect for the processes the matcher selects.
 */
case class ProcessMetrics(processMatcher: ProcessMatcher, metrics: List[String])
