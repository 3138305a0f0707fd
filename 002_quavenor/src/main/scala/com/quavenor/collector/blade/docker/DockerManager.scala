/*
 * Keeps one input per docker container id in a concurrent map, so that collection starts and stops
 * as containers come and go for a blade. A docker events monitor sends each event to
 * dispatchContainerEvent, which creates or starts the input for a container's start event.
 * syncActiveContainers matches the map against the client's container list at start and on
 * reconfiguration. Ids with too many reported errors are blocked and skipped by that sync.
 * DockerLogManager adds a single events input and per-container resume timestamps that go into
 * toConfig, while DockerStatsManager picks a stats input kind by blade type.
 */
package com.quavenor.collector.blade.docker

import java.util.concurrent.ConcurrentHashMap

import com.fasterxml.jackson.databind.JsonNode
import com.github.dockerjava.api.command._
import com.github.dockerjava.api.model.{Event, Frame, Statistics}
import com.google.common.cache.{Cache, CacheBuilder}
import com.quavenor.collector.blade.{Blade, BladeInputsHandler}
import com.quavenor.collector.canonical.BladeType
import com.quavenor.collector.input.Input
import com.quavenor.collector.util.RateLimitBlocker
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeConstants._
import com.quavenor.util.time.TimeSource

import scala.jdk.CollectionConverters._
import scala.collection.mutable
import scala.util.Try

trait IDockerManager extends BladeInputsHandler with Logging {
  def toConfig: Map[String, Any]

  def config: DockerConfiguration

  def client: DockerDelegate
}

/*
 * Core abstraction for monitoring and providing access to inputs for running docker containers.
 */
abstract class DockerManager[C <: AsyncDockerCmd[C, D], D, O <: DockerMessage](val blade: Blade) extends IDockerManager with TimeSource {
  /**
   * Nanosecond epoch time, as a decimal string, of the last start event handled; null until start
   * sets it.
   */
  private var lastStartEventTimestamp: String = null
  /**
   * Ids whose start events carried the timestamp in lastStartEventTimestamp, so a start event seen
   * twice, for example when a rebuilt monitor replays from that second, starts its input only
   * once.
   */
  private val containerIdsStartedAtLastEventTimestamp = mutable.Set[String]()

  var client: DockerDelegate = new DockerDelegate(config, blade.updateHealthStatusForIdentifier)

  bladeId = () => blade.id

  protected val eventMonitor = new DockerMonitor[EventsCmd, Event](client, () => threadName())
  eventMonitor.handlers += (dispatchContainerEvent _)
  // A rebuilt monitor gets a fresh command whose since is taken from lastStartEventTimestamp, so
  // it replays events from that second onward.
  eventMonitor.onRebuilt += (() => Some(getEventMonitorCmd))

  /**
   * Only container inputs live here, keyed by container id, and both inputs and getInput read from
   * it.
   */
  protected val idToInput = new ConcurrentHashMap[String, DockerContainerInput[C, D, O]]()

  /**
   * Counts errors per container id over a one-minute window; blocked ids appear in
   * bannedContainers and are left out of syncActiveContainers.
   */
  protected val containerBlocker = (
    new RateLimitBlocker[String](
    DockerConfiguration.maxContainerErrorPerMinute,
    1 minutesAsMs,
    config.maxConnectionsForContainers * DockerConfiguration.defaultContainerBlockerMultiplier,
    DockerConfiguration.blockProblematicContainerInMs
  ))

  protected def createInputsFromConfig()

  protected def createInput(container: DockerContainer): DockerContainerInput[C, D, O]

  protected def threadName(): String = s"${getClass.getSimpleName}:${blade.idWithName}"

  protected def asInput(i: DockerContainerInput[C, D, O]): Input[_] = i

  /**
   * A view over the map's values at call time, not a copy.
   */
  override def inputs: Iterable[Input[_]] = idToInput.values().asScala.map(i => asInput(i))

  override def getInput(inputId: String): Option[Input[_]] = Option(idToInput.get(inputId)).map(i => asInput(i))

  override def toConfig: Map[String, Any] = config.toMap

  protected def addDockerApiVersionToBladeContext() =
    // The version is added only when the client reports one.
    if (client.getDockerApiVersion != null)
      blade.context.addDockerApiVersion(client.getDockerApiVersion.toString)

  /**
    * Handle when underline inputs need to be refreshed because of configuration update
    *
    * @param newInputs new inputs
    * @param immediate true means caller needs this change take effect immediately. e.g. it needs to call other public
    *                  methods of this Blade/BladeInputs object after the change.
    */
  override protected def handleInputsImpl(newInputs: Iterable[Input[_]], immediate: Boolean): Unit = {
    // newInputs and immediate are not used; the inputs are rebuilt from the live container list
    // instead. A failed sync stops every input and closes the client before the error is rethrown.
    if (blade.running) {
      Try {
        syncActiveContainers()
      }.failed.foreach(ex => {
        error(ex, "Fatal error happened when re-Configuration. Clean up all inputs.")
        stop(-1)
        throw ex
      })
    }
  }

  override protected def addInputImpl(input: Input[_], immediate: Boolean): Unit = {
    // The input is not put into idToInput here; it is only started when immediate is set.
    if (immediate) input.start()
  }

  override protected def removeInputImpl(inputId: String): Unit = {
    // Removal happens before stop, so a concurrent lookup cannot return an input that is stopping;
    // an unknown id does nothing.
    Option(idToInput.remove(inputId)).foreach(input => {
      input.stop()
    })
  }

  def reportContainerError(id: String): Unit = containerBlocker.recordAction(id)
  def isContainerBlocked(id: String): Boolean = containerBlocker.isBlocked(id)
  def bannedContainers: Set[String] = containerBlocker.blockedKeys.toSet

  /**
   * Synchronized so the event thread and syncActiveContainers cannot both create an input for one
   * id. A disposed entry is dropped and falls through to a fresh lookup. A container the client
   * cannot find, one excluded by the name filter, or one found once the map already holds
   * maxConnectionsForContainers entries gives None.
   */
  protected def getOrCreateInput(id: String): Option[DockerContainerInput[C, D, O]] = synchronized {
    Option(idToInput.get(id)).flatMap(i => {
      if (i.isDisposed) {
        // if found an disposed input, remove it and re-create one if necessary
        idToInput.remove(id)
        None
      }
      else {
        Some(i)
      }
    })
      .orElse(Option(client.getContainer(id)).flatMap(container => {
        if (!(config filterName container.name)) {
          debug(s"Found ${container.name} but it is filtered out.")
          None
        } else if (idToInput.size >= config.maxConnectionsForContainers) {
          warn(s"Found ${container.name} but the collector can only collect up to ${config.maxConnectionsForContainers} containers. Please modify property 'docker.maxPerContainerConnections' and restart collector to collect from more containers.")
          None
        } else {
          debug(s"Found ${container.name}, create a new input for it.")
          val newInput = createInput(container)
          idToInput.putIfAbsent(id, newInput)
          Some(newInput)
        }
      }))
  }

  override def start = {
    info(s"DockerManager start - ${blade.idWithName}")
    // Milliseconds times 1,000,000 gives nanoseconds, the same unit that dispatchContainerEvent
    // stores, so both can be compared as strings.
    lastStartEventTimestamp = (System.currentTimeMillis * 1000000).toString
    bladePipeline = blade._pipeline
    // Inputs restored from config are created but not started here; syncActiveContainers below
    // finds them in both the active and current sets and starts them.
    createInputsFromConfig()
    startEventMonitor()
    syncActiveContainers()
  }

  override def stop(gracePeriod: Int) = {
    info(s"DockerManager stop - ${blade.idWithName}")

    // A failing monitor stop only logs a warning, so inputs are still stopped and the client is
    // still closed.
    Try(stopEventMonitor()).failed.foreach(warn(_))

    inputs.foreach(_.stop())
    client.close()

    bladePipeline = null
  }

  protected def startEventMonitor() = {
    eventMonitor.start(getEventMonitorCmd)
  }

  protected def stopEventMonitor() = {
    eventMonitor.stop()
  }

  protected def dispatchContainerEvent(native: Event): Unit = {
    // The thread is renamed on each event so its log lines carry the manager, blade and thread id.
    Thread.currentThread().setName(s"onDockerEvent:${threadName()}:${Thread.currentThread().getId}")

    val event = DockerEvent(native)

    // Event seconds times 1000 give milliseconds, and the nano part defaults to 0 when missing.
    val time = new AccurateTimestamp(event.time * 1000, event.timeNano.getOrElse(0))
    val tmp = s"Docker event [%s] fired on [${native.getType}:${native.getId}] @ $time"
    Option(event.status) match {
      case Some(status) => info(tmp.format(status))
      case None => debug(tmp.format(event.eType))
    }

    // Only start events are handled; a container already started at the last event timestamp is skipped.
    if (event.status == "start") {
      // Prefers the event's nanosecond time and falls back to whole seconds times 10^9. For
      // example, time 5 with no nano value gives "5000000000".
      var eventTime = event.timeNano.getOrElse(event.time * 1000 * 1000 * 1000).toString

      // A repeat start for the same id at the same timestamp is ignored; the assignments in this
      // branch leave the state as it was.
      if (lastStartEventTimestamp == eventTime && containerIdsStartedAtLastEventTimestamp.contains(event.id)) {
        lastStartEventTimestamp = eventTime
        containerIdsStartedAtLastEventTimestamp += event.id
      }
      else {
        if (lastStartEventTimestamp != eventTime) {
          // A new timestamp starts a new set of ids, so only ids from the latest timestamp are
          // remembered.
          containerIdsStartedAtLastEventTimestamp.clear()
        }
        getOrCreateInput(event.id).map(i => asInput(i)).foreach(input => input.start())
        lastStartEventTimestamp = eventTime
        containerIdsStartedAtLastEventTimestamp += event.id
      }

    }
  }

  /**
   * Synchronized on the manager, the same lock that getOrCreateInput takes, so a sync and event
   * handling do not interleave input creation.
   */
  protected def syncActiveContainers(): Unit = synchronized {
    if (!bannedContainers.isEmpty) {
      warn(s"Following containers are blocked due to high failure rate: ${bannedContainers.mkString(",")}")
    }

    val activeContainerIds = client.listContainers(true).map(c => c.getId).toSet -- bannedContainers
    val currentInputIds = inputs.map(input => input.inputId).toSet
    val disposedInputIds = idToInput.values().asScala.filter(input => input.isDisposed).map(input => input.inputId).toSet

    // Because `--` binds tighter than `intersect`, this is active ∩ (current − disposed). With
    // active {a,b,c}, current {b,c,d} and disposed {c}, common is {b}, toRemove is {c,d} and toAdd
    // is {a,c}, so c is removed and then created again.
    val common = activeContainerIds intersect currentInputIds -- disposedInputIds
    val toRemove = currentInputIds -- common
    val toAdd = activeContainerIds -- common

    info(s"Sync docker containers: active=${activeContainerIds.size}, monitored=${currentInputIds.size}, disposed=${disposedInputIds.size}, toBeRemoved=${toRemove.size}, toBeAdded=${toAdd.size}, limit=${config.maxConnectionsForContainers}")
    if (!toRemove.isEmpty || !toAdd.isEmpty) {
      info("  toBeRemoved:" + toRemove.mkString(","))
      info("  toBeAdded:" + toAdd.mkString(","))
      debug("  currentInputIds:" + currentInputIds.mkString(","))
      debug("  disposedInputIds:" + disposedInputIds.mkString(","))
      debug("  common:" + common.mkString(","))
    }

    // start common but closed inputs
    common.flatMap(getOrCreateInput).foreach(_.start())

    // remove non-active inputs
    toRemove.foreach(id => removeInput(id))

    // add new inputs
    toAdd.flatMap(getOrCreateInput).foreach(_.start())
  }

  /**
   * The first 10 characters of the nanosecond string are the whole seconds when the value has 19
   * digits; with no timestamp, since is null.
   */
  private def getEventMonitorCmd: EventsCmd = client.getEventCmd
    .withSince(Option(lastStartEventTimestamp).map(x => x.substring(0, 10)).orNull)
}

/**
 * Adds a single events input and per-container last saved timestamps, which let each new log input
 * resume where reading left off.
 */
class DockerLogManager(override val config: DockerLogConfiguration, blade: DockerLogBlade) extends DockerManager[LogContainerCmd, Frame, DockerLogEntry](blade) {
  /**
   * Bounded to a multiple of the container limit, and the cache evicts entries beyond that size.
   */
  private val idToLastSavedTimestamp: Cache[String, AccurateTimestamp] = CacheBuilder.newBuilder()
    .maximumSize(config.maxConnectionsForContainers * DockerConfiguration.defaultIdToLastSavedTimestampSizeMultiplier)
    .build[String, AccurateTimestamp]

  private var eventInput: Option[DockerEventInput] = None

  /**
   * Reads two config shapes. The first is a map of id to timestamp plus comma-separated active id
   * lists. The second, used when that map is absent, is an older list of objects holding an id and
   * a lastTimestamp. An entry already in the cache is kept, and a timestamp that cannot be parsed
   * becomes Unknown.
   */
  override protected[docker] def createInputsFromConfig() = {
    if (config.collectEvents) getOrCreateEventInput()

    config.idToLastSavedTimestamp match {
      case Some(mapNode) =>
        loadIdToLastTimestamp(mapNode)
        config.activeContainers.foreach { node => node.textValue().split(',').foreach { id => getOrCreateInput(id) } }
      case None =>
        config.legacyContainers.foreach(nodeContainers => {
          nodeContainers.elements().asScala.foreach(nodeContainer => {
            val id: String = nodeContainer.get("id").textValue()
            val lastTimestamp: AccurateTimestamp = Option(idToLastSavedTimestamp.getIfPresent(id))
              .getOrElse(Try(AccurateTimestamp(nodeContainer.get("lastTimestamp").textValue())).getOrElse(AccurateTimestamp.Unknown))
            idToLastSavedTimestamp.put(id, lastTimestamp)
            getOrCreateInput(id)
          })
        })
    }
  }

  def updateLastSavedTimestamp(id: String, time: AccurateTimestamp): Unit = idToLastSavedTimestamp.put(id, time)

  private[docker] def getLastSavedTimestamp(id: String): AccurateTimestamp = {
    Option(idToLastSavedTimestamp.getIfPresent(id)).getOrElse(AccurateTimestamp.Unknown)
  }

  /**
   * The events input is told apart from container inputs only by this id suffix.
   */
  private def isEventInputId(inputId: String): Boolean = inputId.endsWith("-docker-events")

  override protected def syncActiveContainers(): Unit = {
    // Creates the events input, or stops and clears it when collectEvents is off, before the
    // containers are synced.
    getOrCreateEventInput()
    super.syncActiveContainers()
  }

  override def getInput(inputId: String): Option[Input[_]] = {
    if (isEventInputId(inputId)) {
      eventInput
    }
    else {
      super.getInput(inputId)
    }
  }

  /**
   * The events input is made only once, gets the current pipeline and is started at creation. It
   * is synchronized with getOrCreateInput, since both take the manager's lock.
   */
  protected def getOrCreateEventInput(): Option[DockerEventInput] = synchronized {

    eventInput = if (config.collectEvents) {
      eventInput orElse {
        val inputToAdd = new DockerEventInput(blade)
        inputToAdd.setBladePipeline(bladePipeline)
        inputToAdd.start()
        Some(inputToAdd)
      }
    }
    else {
      eventInput.foreach(_.stop())
      None
    }

    eventInput
  }

  override protected def startEventMonitor() = {
    super.startEventMonitor()
    // start is called again on an input that may have just been started at creation.
    getOrCreateEventInput().foreach(_.start())
  }

  override protected def stopEventMonitor() = {
    eventInput.foreach(_.stop())
    super.stopEventMonitor()
  }

  /**
   * Only timestamps from the last day are kept; older entries are left out of the saved config.
   */
  protected def serializeIdToLastTimestamp(): Map[String, String] = {
    idToLastSavedTimestamp.asMap().asScala.filter {
      case (_, time) => time.millis > ago(1 daysAsMs)
    }.map {
      case (id, time) => (id, time.toString)
    }.toMap
  }

  protected def loadIdToLastTimestamp(root: JsonNode) = {
    root.fields().asScala.foreach(entry => {
      val time = AccurateTimestamp(entry.getValue.textValue())
      // Entries already in the cache win over the loaded ones.
      if (Option(idToLastSavedTimestamp.getIfPresent(entry.getKey)).isEmpty) {
        idToLastSavedTimestamp.put(entry.getKey, time)
      }
    })
  }

  override def toConfig: Map[String, Any] = {
    super.toConfig.+(DockerConfiguration.PropertyNames.idToLastSavedTimestamp -> serializeIdToLastTimestamp())
  }

  /**
   * The first events input registered is kept, and later ones are ignored apart from starting the
   * one already held.
   */
  private def addEventInputImpl(input: Input[_], immediate: Boolean) = {
    if (eventInput.isEmpty) {
      eventInput = Some(input.asInstanceOf[DockerEventInput])
    }
    if (immediate) eventInput.foreach(_.start())
  }

  private def removeEventInputImpl() = {
    eventInput.foreach(_.stop())
    eventInput = None
  }

  override protected def addInputImpl(input: Input[_], immediate: Boolean): Unit = {
    if (isEventInputId(input.inputId)) {
      addEventInputImpl(input, immediate)
    }
    else {
      super.addInputImpl(input, immediate)
    }
  }

  override protected def removeInputImpl(inputId: String): Unit = {
    if (isEventInputId(inputId)) {
      removeEventInputImpl()
    }
    else {
      // A saved timestamp is dropped only when the input reports its logs fully ingested, so a
      // container removed earlier keeps its resume point.
      Option(idToInput.remove(inputId).asInstanceOf[DockerLogInput]).foreach(input => {
        if (input.isFinalIngested) {
          idToLastSavedTimestamp.invalidate(inputId)
        }
        input.stop()
      })
    }
  }

  //noinspection ScalaStyle
  override protected def dispatchContainerEvent(native: Event): Unit = {
    // Every event, not only start events, is written to the events input before the base class
    // handles start events.
    val event = DockerEvent(native)

    getOrCreateEventInput().foreach(_.writeToPipeline(event))

    super.dispatchContainerEvent(native)
  }

  override protected def createInput(container: DockerContainer) = {
    super.addDockerApiVersionToBladeContext()
    // The new input gets the saved timestamp for its container, or Unknown when none is cached.
    new DockerLogInput(container, blade, getLastSavedTimestamp(container.id))
  }
}

class DockerStatsManager(override val config: DockerStatsConfiguration, blade: DockerStatsBlade) extends DockerManager[StatsCmd, Statistics, DockerStats](blade) {
  /**
   * Ids come from comma-separated config values. Only containers the client still finds, that pass
   * the filter and that fit the limit become inputs, and they are not started here.
   */
  override protected def createInputsFromConfig() = {
    config.activeContainers.foreach { node =>
      node.textValue().split(',').foreach { id =>
        getOrCreateInput(id)
      }
    }
  }

  override protected def createInput(container: DockerContainer): DockerStatsInputHelper = {
    super.addDockerApiVersionToBladeContext()
    // METRIC blades get the metric form of the stats input, and every other blade type gets the
    // plain stats input.
    if (blade.bladeType == BladeType.METRIC) {
      new DockerStatsMetricInput(container, blade)
    }
    else {
      new DockerStatsInput(container, blade)
    }
  }
}
