/*
 * Tails the files that a wildcard path expression matches. Settings come either from a flat string
 * map (parse) or from a saved JSON node (localParse, which also rebuilds each file's input with
 * its saved position). Both routes check the path and blacklist patterns, then create or
 * reconfigure a directory scanner that feeds the shared wildcard inputs handler. toConfiguration
 * writes the settings and each input's state back out in the shape localParse reads. start and
 * stop act on the base blade first and then the scanner, and the consumption methods pass resource
 * changes to both scanner and handler.
 */
package com.quavenor.collector.blade.wildcard

import com.fasterxml.jackson.databind.JsonNode
import com.netflix.config.scala.DynamicProperties
import com.quavenor.util.collector.WildcardPathValidator

import com.quavenor.collector._
import com.quavenor.collector.blade.{Blade, BladeContext, StringMessages}
import com.quavenor.collector.input.ResumableLogFileInput
import com.quavenor.collector.monitoring.ResourceUser

import scala.jdk.CollectionConverters._

abstract class WildcardBlade(context: BladeContext) extends Blade(context, null) with WildcardBladeConfiguration with ResourceUser with StringMessages with DynamicProperties {
  var scanner: DirectoryBladeScanner with ResourceUser = _
  /**
   * The handler is installed as inputsHandler before updateInputsHandler runs, and parse and
   * localParse later cast inputsHandler back to WildcardInputsHandler, so the two must stay the
   * same type.
   */
  private val wildcardInputsHandler = new WildcardInputsHandler(this) with WildcardInputsHandlerResourceUser
  inputsHandler = wildcardInputsHandler

  updateInputsHandler()

  /**
   * Read once at construction, and parse uses it as a floor for the thread count: a property of 8
   * and a configured 6 give 8.
   */
  private val maxThreadNumInCollectorConfigFile = CollectorProperties.WildcardBladeMaxThreads.get

  override def start = {
    super.start
    // scanner stays null until parse or localParse has called configScanner, so starting before
    // configuration starts only the base blade.
    if (scanner != null) scanner.start
  }

  override def stop(timeToWaitForThreadStop: Int) = {
    super.stop(timeToWaitForThreadStop)
    if (scanner != null) scanner.stop
  }

  private def validatePaths(pathExp: String, blacklist: String): Unit = {
    WildcardPathValidator.validatePathExpression(pathExp)
    if (blacklist.nonEmpty) {
      blacklist.split(',').map(_.trim).foreach { bl =>
        WildcardPathValidator.validatePathExpression(bl, true)
      }
    }
  }

  def getScanInterval(configuration: Map[String, String]): Long = {
    val theScanInterval = configuration.getOrElse[String]("scanInterval", "2000").toLong
    // A zero interval falls back to the default
    if (theScanInterval == 0) 2000L else theScanInterval
  }

  def parse(configuration: Map[String, String]): Nil.type = {
    val maxAgeLocal = configuration.get("maxAge").map { maxAge =>
      maxAge.toInt
    }.getOrElse(36500)
    // The dynamic property source.scan.file.maxAge is read with the configured value, or 36500
    // days, as its fallback.
    maxAgeDays = dynamicIntProperty("source.scan.file.maxAge", maxAgeLocal).get
    val theMaxThreads = configuration.getOrElse("maxThreads", "6").toInt
    configuredMaxThreads = math.max(maxThreadNumInCollectorConfigFile, theMaxThreads)

    val theForceTail = configuration.getOrElse("forceTail", "false").equalsIgnoreCase("true")
    scanInterval = getScanInterval(configuration)
    val handlerConfig = Map[String, Any]("forceTail" -> theForceTail, "maxThreads" -> configuredMaxThreads)
    inputsHandler.asInstanceOf[WildcardInputsHandler].configHandler(handlerConfig)

    pathExp = configuration.getOrElse("pathExpression", "")
    blacklist = configuration.getOrElse("blacklist", "")
    denylist = configuration.getOrElse("denylist", "")
    validatePaths(pathExp, blacklist)

    configScanner()

    Nil
  }

  def localParse(configuration: JsonNode): Iterable[ResumableLogFileInput] = {
    val maxAgeLocal = Option(configuration.get("maxAge")).map { maxAge =>
      maxAge.intValue()
    }.getOrElse(36500)
    maxAgeDays = dynamicIntProperty("source.scan.file.maxAge", maxAgeLocal).get

    // Unlike parse, no defaults or thread floor apply here: maxThreads, forceTail, scanInterval,
    // pathExpression and blacklist are read straight from the JSON, and a zero scanInterval is
    // kept as is.
    val theMaxThreads = configuration.get("maxThreads").intValue()
    configuredMaxThreads = theMaxThreads
    val theForceTail = configuration.get("forceTail").booleanValue()
    scanInterval = configuration.get("scanInterval").longValue()
    val handlerConfig = Map[String, Any]("maxThreads" -> theMaxThreads, "forceTail" -> theForceTail)
    inputsHandler.asInstanceOf[WildcardInputsHandler].configHandler(handlerConfig)

    pathExp = configuration.get("pathExpression").textValue()
    blacklist = configuration.get("blacklist").textValue()
    denylist = Option(configuration.get("denylist")).map(_.textValue()).getOrElse("")
    validatePaths(pathExp, blacklist)

    configScanner()

    val fileNode = configuration.get("files")
    if (fileNode != null) {
      fileNode.elements().asScala.map(n => {
        // A missing pointer resumes from offset 0, and a missing completed flag leaves the input's
        // own default.
        val pointer = (if (n.get("pointer") == null) 0L else n.get("pointer").longValue())

        val input = createInput(new PersistedFileInfo(n.get("fingerPrint").textValue(), n.get("name").textValue(), pointer, n.get("fpBytesUsed").intValue()))
        if (n.get("completed") != null) {
          input.completed = n.get("completed").booleanValue()
        }
        input.isInTraining = n.get("isInTraining").booleanValue()
        input.trainedPrefix = n.get("trainedPrefix").textValue()
        input
      }).toIterable
    } else Nil
  }

  override def toConfiguration = {
    val bladeObject = super.toConfiguration
    // Each input is cast to ResumableLogFileInput, and the keys match those localParse reads back.
    bladeObject.put("files",
      inputs.map(i => {
        Map(
          "name" -> i.name,
          "fingerPrint" -> i.asInstanceOf[ResumableLogFileInput].fingerPrint,
          "isInTraining" -> i.asInstanceOf[ResumableLogFileInput].isInTraining,
          "trainedPrefix" -> i.asInstanceOf[ResumableLogFileInput].trainedPrefix,
          "pointer" -> i.savedPosition.toLong,
          "fpBytesUsed" -> i.asInstanceOf[ResumableLogFileInput].fpBytesUsed,
          "completed" -> i.completed
        )
      })
    )

    bladeObject.put("pathExpression", pathExp)
    bladeObject.put("blacklist", blacklist)
    bladeObject.put("denylist", denylist)
    bladeObject.put("scanInterval", scanInterval)
    bladeObject.put("maxAge", maxAgeDays)
    bladeObject.put("maxThreads", configuredMaxThreads)
    bladeObject.put("forceTail", forceTail)
    bladeObject
  }

  private def configScanner(): Unit = {
    val config = Map("pathExp" -> pathExp, "bladeId" -> id, "blacklist" -> getDenyListForScanner(), "scanInterval" -> scanInterval, "maxAgeDays" -> maxAgeDays,
      "ignoreOlderThanStartTime" -> ignoreOlderThanStartTime)
    // The lock lets only one caller create the scanner; the pipeline is attached only at creation,
    // and later calls just pass the new map to reconfig.
    this.synchronized {
      if (scanner == null) {
        scanner = getScanner(config)
        scanner.setPipeLine(SingletonPipeline(inputsHandler.asInstanceOf[WildcardInputsHandler]))
      } else scanner.reconfig(config)
    }
  }

  /**
   * Subclasses build the scanner from the map assembled in configScanner.
   */
  protected def getScanner(config: Map[String, Any]): DirectoryBladeScanner with ResourceUser

  // The denylist takes precedence; the blacklist is used when no denylist is set
  def getDenyListForScanner() = {
    if (denylist.isEmpty) blacklist else denylist
  }

  /**
   * id is printed as 16 uppercase hex digits, so id 255 with thread 3 gives
   * WCBlade-00000000000000FF-3.
   */
  def getWorkerThreadName(threadNumber: Int) = f"WCBlade-$id%016X-$threadNumber%d"

  override def resetConsumption(): Unit = {
    // The Option guard skips the scanner when no configuration has created it yet.
    Option(scanner).foreach(_.resetConsumption())
    Option(wildcardInputsHandler).foreach(_.resetConsumption())
  }

  override def lowerConsumption(): Unit = {
    Option(scanner).foreach(_.lowerConsumption())
    Option(wildcardInputsHandler).foreach(_.lowerConsumption())
  }

  override def increaseConsumption(): Unit = {
    Option(scanner).foreach(_.increaseConsumption())
    Option(wildcardInputsHandler).foreach(_.increaseConsumption())
  }
}
