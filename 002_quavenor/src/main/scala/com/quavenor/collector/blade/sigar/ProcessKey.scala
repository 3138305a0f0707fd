/*
 * Bundles a process's pid, executable path, arguments and working directory for process filtering.
 */
package com.quavenor.collector.blade.sigar

case class ProcessKey(pid: Long, path: String, args: List[String], workingDir: String)
