/*
 * Connects Docker log and stats collection to a blade. Each blade turns a configuration map or
 * JSON object into a typed configuration through DockerService. reConfig replaces the running
 * manager, which is kept in the inherited inputsHandler, only when that configuration has changed.
 * parse and localParse both call reConfig and then return the blade's inputs cast to its message
 * type. The stats blade also keeps a content type, which decides its blade type and the pipeline
 * it starts with.
 */
package com.quavenor.collector.blade.docker

import com.fasterxml.jackson.databind.JsonNode
import com.quavenor.collector.blade.{Blade, BladeContext, Filterable}
import com.quavenor.collector.canonical.{ContentType, ContentTypeEnum, BladeType}
import com.quavenor.collector.input.Input

abstract class DockerBlade[M <: IDockerManager, C <: DockerConfiguration](
  bladeContext: BladeContext) extends Blade(bladeContext, null) {

  protected var config: C
  implicit def filterable: Filterable[T] = throw new NotImplementedError()

  def getConfig: C = config

  /**
   * No separate field holds the manager: it is whatever inputsHandler holds, so it follows each
   * replacement made by reConfig.
   */
  def manager: M = inputsHandler.asInstanceOf[M]

  protected def createManagerWithConfig(config: C): M

  /**
   * Synchronized so two parse calls cannot both stop and replace the manager. The old handler is
   * stopped before config and inputsHandler change, and an equal configuration leaves the running
   * manager alone.
   */
  protected def reConfig(newConf: C): Unit = synchronized {
    if(newConf != config) {
      info(s"Re-Config DockerManager of blade ${idWithName} with uri [${newConf.dockerHost}].")

      Option(inputsHandler).foreach {
        _.stop(0)
      }
      config = newConf

      inputsHandler = createManagerWithConfig(config)
    }
  }

  override def toConfiguration = super.toConfiguration ++ manager.toConfig

}

class DockerLogBlade(bladeContext: BladeContext) extends DockerBlade[DockerLogManager, DockerLogConfiguration](bladeContext) {
  type T = DockerMessage

  // Set at construction from an empty map while config is still null, so the first reConfig always
  // sees a change and replaces this manager.
  inputsHandler = new DockerLogManager(DockerLogConfiguration(Map.empty[String, String]), this)

  private[docker] var service = new DockerService
  @volatile protected var config: DockerLogConfiguration = _

  override def parse(configuration: Map[String, String]): Iterable[Input[DockerMessage]] = {
    reConfig(service.getLogClientConfiguration(configuration))
    inputs.map(_.asInstanceOf[Input[DockerMessage]])
  }

  override def localParse(bladeObject: JsonNode): Iterable[Input[DockerMessage]] = {
    reConfig(service.getLogClientConfiguration(bladeObject))
    inputs.map(_.asInstanceOf[Input[DockerMessage]])
  }

  override protected[docker] def needsSourceRestart(newConf: Map[String, String]) = {
    config != service.getLogClientConfiguration(newConf)
  }

  override protected def createManagerWithConfig(config: DockerLogConfiguration): DockerLogManager = {
    service.createManagerForLog(config, this)
  }
}

class DockerStatsBlade(bladeContext: BladeContext) extends DockerBlade[DockerStatsManager, DockerStatsConfiguration](bladeContext) {
  type T = DockerStats

  inputsHandler = new DockerStatsManager(DockerStatsConfiguration(Map.empty[String, String]), this)

  private[docker] var service = new DockerService

  def pollInterval:Long = config.pollInterval

  @volatile protected var config: DockerStatsConfiguration = _

  /**
   * METRIC only when contentType is set to a DockerMetrics content type; a missing contentType
   * gives LOG.
   */
  override def bladeType =
    if (contentType.contains(new ContentType(ContentTypeEnum.DockerMetrics))) BladeType.METRIC
    else BladeType.LOG

  /**
   * The pipeline is chosen before super.start so the blade starts on the pipeline that matches its
   * type.
   */
  override def start = {
    bladeType match {
      case BladeType.METRIC => setMessagePipeline(_metricsPipeline)
      case _ => setMessagePipeline(_logPipeline)
    }
    super.start
  }

  override def parse(configuration: Map[String, String]): Iterable[Input[DockerStats]] = {
    info (s"DockerStatsBlade configuration - $configuration")
    // A map without a contentType key clears it to None, which makes this a LOG blade; localParse
    // never changes contentType.
    contentType = configuration.get("contentType").map(new ContentType(_))
    reConfig(service.getStatsClientConfiguration(configuration))
    inputs.map(_.asInstanceOf[Input[DockerStats]])
  }

  override def localParse(bladeObject: JsonNode): Iterable[Input[DockerStats]] = {
    reConfig(service.getStatsClientConfiguration(bladeObject))
    inputs.map(_.asInstanceOf[Input[DockerStats]])
  }

  /**
   * A changed contentType also forces a restart, because it changes bladeType and therefore the
   * pipeline.
   */
  override protected[docker] def needsSourceRestart(newConf: Map[String, String]) = {
    config != service.getStatsClientConfiguration(newConf) ||
      contentType != newConf.get("contentType").map(new ContentType(_))
  }

  override protected def createManagerWithConfig(config: DockerStatsConfiguration): DockerStatsManager = {
    service.createManagerForStats(config, this)
  }
}

class DockerService {

  def getLogClientConfiguration(configuration: Map[String, String]) = DockerLogConfiguration(configuration)

  def getLogClientConfiguration(bladeObject: JsonNode) = DockerLogConfiguration(bladeObject)

  def getStatsClientConfiguration(configuration: Map[String, String]) = DockerStatsConfiguration(configuration)

  def getStatsClientConfiguration(bladeObject: JsonNode) = DockerStatsConfiguration(bladeObject)

  def createManagerForLog(config: DockerLogConfiguration, blade: DockerLogBlade) = new DockerLogManager(config, blade)

  def createManagerForStats(config: DockerStatsConfiguration, blade: DockerStatsBlade) = new DockerStatsManager(config, blade)

}
