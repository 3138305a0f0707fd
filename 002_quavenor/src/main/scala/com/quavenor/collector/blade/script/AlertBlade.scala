/*
 * Runs a configured external script as an alert action, handing it the path of a search result
 * file. Configuration comes either from a flat string map (parse), which also checks the script
 * file and working directory, or from JSON (localParse), which checks nothing; toConfiguration
 * writes the same fields back. A failed check clears configValid, which makes status report Down.
 */
package com.quavenor.collector.blade.script

import com.quavenor.collector.blade.{StringMessages, Blade, BladeContext}
import java.util.concurrent.atomic.AtomicBoolean
import java.io.File
import com.quavenor.collector.util.{ListPropsHelper, Sugar}
import com.quavenor.collector.util.JsonNode2Option._
import com.fasterxml.jackson.databind.JsonNode
import collection.mutable

class AlertBlade(context: BladeContext) extends Blade(context, new NoOpBladeInputHandler) with StringMessages {
  private[script] var scriptFileOpt: Option[File] = None
  private[script] var workingDirOpt: Option[File] = None
  private[script] var commands: List[String] = List.empty
  private[script] var timeout: Long = 0

  /**
   * Starts true and only parse sets it false; nothing here resets it, so one failed parse keeps
   * the blade Down.
   */
  private[script] val configValid = new AtomicBoolean(true)

  def parse(config: Map[String, String]) = {
    scriptFileOpt = Sugar.ignoreEmptyStringOption(config.get("file")).map(new File(_))
    scriptFileOpt match {
      case Some(f) if (!f.exists || !f.canExecute) => {
        warn("Script file " + f + " does not exist or not executable.")
        configValid.set(false)
      }
      case Some(f) => // ok
      case None => {
        error("No script file configured!")
        configValid.set(false)
      }
    }

    workingDirOpt = Sugar.ignoreEmptyStringOption(config.get("workingDir")).map(new File(_))
    workingDirOpt.foreach { dir =>
      if (!dir.exists) {
        configValid.set(false)
        error("Working directory " + dir.getCanonicalPath + " does not exist")
      }
    }

    commands = ListPropsHelper.getListProps(config, "script.command")
    // A missing timeout becomes 0; a non-numeric value throws NumberFormatException.
    timeout = config.getOrElse("timeout", "0").toLong

    Nil
  }

  /**
   * Reads the same keys from JSON but runs none of parse's checks, so configValid keeps its
   * current value.
   */
  def localParse(bladeObject: JsonNode) = {
    scriptFileOpt = bladeObject.get("file").map(new File(_))
    workingDirOpt = bladeObject.get("workingDir").map(new File(_))
    commands = ListPropsHelper.getListPropsFromJson(bladeObject, "script.command")
    timeout = bladeObject.get("timeout").longValue()
    Nil
  }

  override def toConfiguration: mutable.Map[String,Any] = {
    val bladeObject = super.toConfiguration
    scriptFileOpt.foreach { f =>
      bladeObject.put("file", f.getCanonicalPath)
    }
    workingDirOpt.foreach { dir =>
      bladeObject.put("workingDir", dir.getCanonicalPath)
    }

    ListPropsHelper.storeListPropsInJson(bladeObject, commands, "script.command")

    bladeObject.put("timeout", timeout)
    bladeObject
  }

  override def status: com.quavenor.collector.blade.BladeStatus.Value = {
    if (!configValid.get()) {
      return com.quavenor.collector.blade.BladeStatus.Down
    }

    com.quavenor.collector.blade.BladeStatus.Running
  }

  /**
   * Each call builds a fresh ScriptInput on a daemon thread, passing the result file's canonical
   * path as the only extra argument, triggers one run and returns the input so the caller can
   * track it.
   */
  def runScript(searchResultFile: File) = {
    val in = new ScriptInput(this, commands, scriptFileOpt, None, workingDirOpt, "", None, timeout, true,
      List(searchResultFile.getCanonicalPath))
    in.setBladePipeline(this._pipeline)
    in.running = true
    val thread = new Thread(in, "AlertScript-" + ("%s".format(name)))
    thread.setDaemon(true)
    thread.start()
    in.triggerRun
    in
  }
}
