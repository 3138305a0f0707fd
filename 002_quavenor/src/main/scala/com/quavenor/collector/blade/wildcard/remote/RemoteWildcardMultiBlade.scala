/*
 * Fans one blade configuration out to one RemoteWildcardBlade per remote host, keyed by host name
 * in a concurrent map. configure and localConfigure split the comma-separated remoteHosts value,
 * then updateHosts creates blades for new hosts, stops and removes dropped ones, configures every
 * remaining blade for its own host, and starts them all if this blade is running. toConfiguration
 * folds them back into one map, taking shared settings from one host blade and listing each host's
 * files under allFiles. Consumption calls and input listing are forwarded to every host blade,
 * since this blade handles no inputs itself.
 */
package com.quavenor.collector.blade.wildcard.remote

import java.util.concurrent.ConcurrentHashMap

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.quavenor.collector.blade.{Blade, BladeContext, BladeInputsHandler, StringMessages}
import com.quavenor.collector.input.Input
import com.quavenor.collector.monitoring.ResourceUser

import scala.jdk.CollectionConverters._
import scala.collection.mutable

class RemoteWildcardMultiBlade(context: BladeContext) extends Blade(context, null) with StringMessages with ResourceUser {
  this.inputsHandler = new WildcardMultiInputsHandler
  updateInputsHandler()

  private val startStopLock = new Object
  private val hostBladesLock = new Object
  private[remote] val hostBlades = new ConcurrentHashMap[String, RemoteWildcardBlade]()

  override def start: Unit = startStopLock.synchronized {
    hostBlades.values().asScala.foreach(_.start)
    super.start
  }

  override def stop(timeToWaitForThreadStop: Int): Unit = startStopLock.synchronized {
    super.stop(timeToWaitForThreadStop)
    hostBlades.values().asScala.foreach(_.stop(timeToWaitForThreadStop))
  }

  override def configure(configuration: Map[String, String]): Boolean = {
    // Spaces and duplicates collapse, so "a, b ,a" becomes Set("a", "b"); a missing remoteHosts
    // key throws from Map.apply.
    val hosts = configuration("remoteHosts").split(",").map(_.trim).toSet

    var bladeRestarted = false
    
    val hostsChanged = updateHosts(hosts) { (host, blade) =>
      // Each host blade gets the same settings with remoteHosts narrowed to its single host;
      // because the call sits left of ||, every blade is configured even after one reports a
      // restart.
      bladeRestarted = blade.configure(configuration + ("remoteHosts" -> host)) || bladeRestarted
    }

    bladeRestarted || hostsChanged
  }

  override def localConfigure(bladeObject: JsonNode): Unit = {
    val hosts = bladeObject.get("remoteHosts").asText().split(",").map(_.trim).toSet
    val allFiles: JsonNode = bladeObject.get("allFiles")

    updateHosts(hosts) { (host, blade) =>
      val hostFilesOpt = allFiles.asScala.find(_.get("host").asText() == host)

      for (hostFiles <- hostFilesOpt) {
        // Overwrites files on the shared bladeObject before delegating; if no allFiles entry names
        // this host, files keeps whatever value it already held.
        bladeObject.asInstanceOf[ObjectNode].put("files", hostFiles.get("files"))
      }

      blade.localConfigure(bladeObject)
    }
  }

  private def updateHosts(hosts: Set[String]) (configureBlade: (String, RemoteWildcardBlade) => Unit): Boolean = {
    val updated = hostBladesLock.synchronized {
      val hostsAdded: Set[String] = hosts -- hostBlades.keySet().asScala
    
      hostsAdded.foreach(host => {
        val blade = new RemoteWildcardBlade(context)
        blade.id = id
        blade.setMessagePipeline(_pipeline)
        info(s"found new remote wildcard host $host for blade $name")
        hostBlades.put(host, blade)
      })

      // the hosts that have been deleted
      val hostsDeleted: mutable.Set[String] = hostBlades.keySet().asScala -- hosts
      hostsDeleted.foreach(host => {
        info(s"stopping remote wildcard host $host for blade $name")
        // Option covers a null result from remove if the key is already gone.
        Option(hostBlades.remove(host)).foreach(_.stop(-1))
      })

      hostsAdded.nonEmpty || hostsDeleted.nonEmpty
    }
    
    hostBlades.asScala.foreach { case (host, blade) =>
      blade.name = name

      configureBlade(host, blade)
    }

    // Runs under startStopLock so it cannot interleave with start or stop; when not running, host
    // blades are started later by start.
    startStopLock.synchronized {
      if(running) {
        hostBlades.values().asScala.foreach(_.start)
      }
    }

    updated
  }

  override def toConfiguration: mutable.Map[String, Any] = hostBladesLock.synchronized {

    // Shared keys come from whichever host blade the map yields first; with no hosts the map
    // starts empty.
    val configuration: mutable.Map[String, Any] = hostBlades.values().asScala.headOption.map(_.toConfiguration).getOrElse(mutable.Map())

    configuration -= "files"

    configuration("blade.type") = Blade.getBladeSourceType(getClass)

    // the remote hosts
    configuration("remoteHosts") = hostBlades.keys().asScala.mkString(",")

    val allFiles: mutable.Iterable[Map[String, Any]] = hostBlades.asScala.map { case (host, blade) =>
      Map("files" -> blade.toConfiguration("files"), "host" -> host)
    }

    configuration("allFiles") = allFiles

    configuration
  }

  override def parse(configuration: Map[String, String]) = Nil

  override def localParse(bladeObject: JsonNode) = Nil

  override def resetConsumption(): Unit = {
    hostBlades.values().asScala.foreach(_.resetConsumption())
  }

  override def lowerConsumption(): Unit = {
    hostBlades.values().asScala.foreach(_.lowerConsumption())
  }

  override def increaseConsumption(): Unit = {
    hostBlades.values().asScala.foreach(_.increaseConsumption())
  }

  // Does not handle any inputs itself - defers that to the inner blades. So this just throws
  // unsupported operation exceptions for the most part
  class WildcardMultiInputsHandler extends BladeInputsHandler {

    def start: Unit = {}

    def stop(gracePeriod: Int): Unit = {}

    protected def handleInputsImpl(inputs: Iterable[Input[_]], immediate: Boolean): Unit = {
      throw new UnsupportedOperationException
    }

    /**
     * Concatenates the inputs of every host blade at call time.
     */
    def inputs: Iterable[Input[_]] = hostBlades.values().asScala.map(_.inputs).flatten
  }

}
