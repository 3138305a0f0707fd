/*
 * Pairs running processes with the metric lists of configured process entries that match them.
 * resolve indexes the running processes by pid, then groups pids by name, binary path, working
 * directory and argument string. Each field set in a configured matcher selects pids from one of
 * these indexes. Only pids chosen by every set field are returned, in the order of the configured
 * list.
 */
package com.quavenor.collector.blade.sigar

import com.quavenor.interchange.types.ProcessMetrics
import com.quavenor.util.log.Logging

import scala.collection.mutable

class ProcessResolver(processes: List[ProcessMetrics]) extends Logging {

  def resolve(runningProcesses: List[Process]): List[(Process, List[String])] = {

    // Keyed by pid; if two running processes share a pid, toMap keeps the later one.
    val processesByPid = runningProcesses
      .map(process => process.pid -> process)
      .toMap

    // Each multimap links an attribute value to the pids having it, so each regex is tested once
    // per distinct value rather than once per process.
    val pidsByName = new mutable.HashMap[String, mutable.Set[Long]]
      with mutable.MultiMap[String, Long]

    for (pid <- processesByPid.keys) {
      pidsByName.addBinding(processesByPid(pid).name, pid)
    }

    val pidsByBinPath = new mutable.HashMap[String, mutable.Set[Long]]
      with mutable.MultiMap[String, Long]

    for (pid <- processesByPid.keys) {
      pidsByBinPath.addBinding(processesByPid(pid).binPath, pid)
    }

    val pidsByWorkingDir = new mutable.HashMap[String, mutable.Set[Long]]
      with mutable.MultiMap[String, Long]

    for (pid <- processesByPid.keys) {
      pidsByWorkingDir.addBinding(processesByPid(pid).workingDir, pid)
    }

    val pidsByArgs = new mutable.HashMap[String, mutable.Set[Long]]
      with mutable.MultiMap[String, Long]

    for (pid <- processesByPid.keys) {
      pidsByArgs.addBinding(processesByPid(pid).arguments, pid)
    }

    for {
      process <- processes
      matcher = process.processMatcher

      pidMatches = matcher.pid match {
        // A pid that is not running yields an empty set rather than None, so the intersection
        // below becomes empty instead of ignoring this field.
        case Some(pid) =>
          if (processesByPid.keySet.contains(pid)) {
            Some(mutable.Set(pid))
          } else {
            Some(mutable.Set.empty[Long])
          }
        case _ => None
      }
      nameMatches = matcher.name match {
        // String.matches needs the regex to match the whole name, so pattern java matches java but
        // not javaw.
        case Some(name) => Option(mutable.Set(pidsByName.filterKeys(pidName => pidName.matches(name)).values.flatten.toSeq: _*))
        case _ => None
      }
      binPathMatches = matcher.binPath match {
        case Some(binPath) => Option(mutable.Set(pidsByBinPath.filterKeys(pidBinPath => pidBinPath.matches(binPath)).values.flatten.toSeq: _*))
        case _ => None
      }
      workingDirMatches = matcher.workingDir match {
        case Some(workingDir) => Option(mutable.Set(pidsByWorkingDir.filterKeys(pidWorkingDir => pidWorkingDir.matches(workingDir)).values.flatten.toSeq: _*))
        case _ => None
      }
      argMatches = matcher.arguments match {
        case Some(args) => Option(mutable.Set(pidsByArgs.filterKeys(pidArgs => pidArgs.matches(args)).values.flatten.toSeq: _*))
        case _ => None
      }

      // Only pids matching every field set in the matcher are kept
      fieldIntersection = List(pidMatches, nameMatches, binPathMatches, workingDirMatches, argMatches).flatten.reduceLeft(_ intersect _)
      // A pid matched by several configured entries is emitted once per entry, giving that process
      // several metric lists.
      pid <- fieldIntersection
    } yield {
      (processesByPid(pid), process.metrics)
    }
  }
}
