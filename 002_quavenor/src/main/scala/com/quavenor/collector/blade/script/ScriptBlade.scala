/*
 * Turns a blade's configuration, given either as a string map or as a JSON node, into exactly one
 * ScriptInput, and writes that input's settings back out as JSON in toConfiguration. The blade's
 * status comes from the first input's scriptError flag. A shared concurrent map of ScriptInputs
 * keyed by string is kept in a companion-style object.
 */
package com.quavenor.collector.blade.script

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import com.fasterxml.jackson.databind.JsonNode
import com.quavenor.collector.blade.{BladeContext, BladeStatus, Blade, OneThreadPerInputHandler, StringMessages}
import com.quavenor.collector.util.{JsonNode2Option, ListPropsHelper}
import com.quavenor.collector.util.Sugar._

class ScriptBlade(context: BladeContext) extends Blade(context, new OneThreadPerInputHandler()) with StringMessages {
  type InputType = ScriptInput

  /**
   * The file, script, workingDir and extension keys become None when ignoreEmptyStringOption gives
   * None. cronExpression and timeout are required: a missing key throws NoSuchElementException,
   * and a non-numeric timeout throws NumberFormatException.
   */
  override def parse(config: Map[String, String]) = {
    val fileOpt: Option[File] = ignoreEmptyStringOption(config.get("file")).map(new File(_))
    val scriptOpt: Option[String] = ignoreEmptyStringOption(config.get("script"))
    val workingDirOpt: Option[File] = ignoreEmptyStringOption(config.get("workingDir")).map(new File(_))
    val cronExpression: String = config("cronExpression")
    val extension: Option[String] = ignoreEmptyStringOption(config.get("extension"))
    val commands: List[String] = ListPropsHelper.getListProps(config, "script.command")
    val timeout = config("timeout").toLong

    List(
      new ScriptInput(this, commands, fileOpt, scriptOpt, workingDirOpt, cronExpression, extension, timeout)
    )
  }

  /**
   * Jackson's get returns null for an absent field, so a missing cronExpression fails on
   * textValue. longValue yields 0 for a timeout node that is not numeric.
   */
  override def localParse(bladeObject: JsonNode) = {
    val fileOpt: Option[File] = JsonNode2Option.jsonNodeString2OptionString(bladeObject.get("file")).map(new File(_))
    val scriptOpt: Option[String] = JsonNode2Option.jsonNodeString2OptionString(bladeObject.get("script"))
    val workingDirOpt: Option[File] = JsonNode2Option.jsonNodeString2OptionString(bladeObject.get("workingDir")).map(new File(_))
    val cronExpression: String = bladeObject.get("cronExpression").textValue
    val extension: (JsonNode) = bladeObject.get("extension")
    val commands: List[String] = ListPropsHelper.getListPropsFromJson(bladeObject, "script.command")
    val timeout = bladeObject.get("timeout").longValue

    List(
      new ScriptInput(
        this,
        commands,
        fileOpt,
        scriptOpt,
        workingDirOpt,
        cronExpression,
        JsonNode2Option.jsonNodeString2OptionString(extension),
        timeout)
    )
  }

  /**
   * head throws on an empty input list, so this relies on parse or localParse having produced the
   * single input. Optional fields are written only when present, and file paths are stored in
   * canonical form, so a relative workingDir is read back as an absolute one.
   */
  override def toConfiguration = {
    val bladeObject = super.toConfiguration
    val in = inputs.head.asInstanceOf[ScriptInput]
    in.scriptFileOption.foreach(file => bladeObject.put("file", file.getCanonicalPath))
    in.scriptOption.foreach(script => bladeObject.put("script", script))
    in.workingDirOption.foreach(workingDir => bladeObject.put("workingDir", workingDir.getCanonicalPath))
    in.extensionOption.foreach(extension => bladeObject.put("extension", extension))
    bladeObject.put("cronExpression", in.cronExpression)
    ListPropsHelper.storeListPropsInJson(bladeObject, in.commands.toList, "script.command")
    bladeObject.put("timeout", in.timeout)
    bladeObject
  }

  /**
   * With no inputs the result is Down. With a first input whose scriptError is true it is also
   * Down. Any other first input gives Running.
   */
  override def status = inputs.headOption.map(_.asInstanceOf[ScriptInput]) match {
    case Some(in) if in.scriptError => BladeStatus.Down
    case Some(in) => BladeStatus.Running
    case None => BladeStatus.Down
  }
}

/**
 * ConcurrentHashMap lets several threads put and get entries without extra locking.
 */
object BladeIdInput {
  val map = new ConcurrentHashMap[String, ScriptInput]()
}
