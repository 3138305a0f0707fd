/*
 * Keeps a concurrent registry of blades keyed by id and drives their lifecycle. start and stop
 * walk all blades in priority order, while addBlade, removeBlade and configure create, reconfigure
 * or drop blades only while the manager is running. The lifecycle and configuration calls run
 * inside syncExecute, so they are serialized on the manager's monitor, while reads of the map take
 * no lock. After a change, subclasses learn which blades were added, removed or restarted through
 * bladesConfigured, and startImpl and stopImpl add their own work. Counters are exposed over JMX,
 * and the companion derives a collection service type from a blade's configuration map.
 */
package com.quavenor.collector.blade

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import com.quavenor.collector.input.MessageGroup

import com.quavenor.collector.canonical.json.{JsonSourceSerializer, ThirdPartyRefSerializer}
import com.quavenor.collector.canonical.thirdparty.{CollectionServiceType, ThirdPartyLocator}
import com.quavenor.collector.canonical.thirdparty.CollectionServiceType.CollectionServiceType
import com.quavenor.interchange.collector.v1.BladeIdWithHeartbeatStatus
import com.quavenor.interchange.types.SourceId
import com.quavenor.util.Util.noop
import com.quavenor.util.log.Logging
import com.quavenor.util.management.ManagementUtil
import com.quavenor.util.pipeline.Pipeline
import org.digitalresearch.avrox.util.ListArray
import org.json4s.native.JsonMethods

import scala.collection.concurrent
import scala.collection.mutable.{HashMap, ListBuffer}
import scala.jdk.CollectionConverters._

class BladeManager(val context: BladeContext = new BladeContext) extends BladeManagerMBean with Logging {
  // Registration happens in the constructor, so every instance registers under this one fixed
  // object name.
  ManagementUtil.registerMBean(this, "com.quavenor:component=Collector,type=BladeManager")

  /**
   * Milliseconds each blade may take to stop during a full stop; the removal paths pass -1
   * instead.
   */
  val TimeToWaitForBladesToStop = 60000

  /**
   * Blades are created through Blade.apply[T] and stored as this subtype.
   */
  type T <: Blade

  private val _running = new AtomicBoolean(false)

  /**
   * Mutations go through syncExecute, but getBlade, blades and the MBean getters read this
   * concurrent map without the lock.
   */
  private val _blades: concurrent.Map[Long, T] = new ConcurrentHashMap[Long, T].asScala

  def getBladeIds = _blades.keys

  def blades = _blades.values

  def getBlade(bladeId: Long): Option[T] = _blades.get(bladeId)

  def clearBlades(): Unit = _blades.clear()

  def getNumberOfBlades = _blades.size

  /**
   * Overwrites any blade with the same id, without checking running, starting it or calling
   * bladesConfigured.
   */
  def registerBlade(blade: T) {
    _blades(blade.id) = blade
  }

  def running = _running.get()

  /**
   * Sets only the flag; no blade is started or stopped and the runtime counters are untouched.
   */
  def running_=(r: Boolean) {
    _running.set(r)
  }

  val logCollectorPipeline = new Pipeline[MessageGroup]()
  val metricsCollectorPipeline = new Pipeline[MessageGroup]()

  def start = syncExecute {
    // compareAndSet turns a second start into a no-op until stop runs.
    if (_running.compareAndSet(false, true)) {
      latestStart = System.currentTimeMillis()
      // lifetimeStart is kept from the first start only; later restarts update latestStart alone.
      if (lifetimeStart == 0) lifetimeStart = latestStart

      // Starts go in descending stopPriority, the reverse of stop order: priority 5 starts before
      // 1 and stops after it.
      info(s"Starting blades: '${blades.size}'")
      (List(blades).flatten.sortBy(-_.stopPriority)).foreach { b =>
        info("Starting blade: " + b.idWithName)
        b.start
      }

      // The subclass hook runs only after every blade has been started.
      startImpl()
    }
  }

  def stop = syncExecute {
    if (_running.compareAndSet(true, false)) {
      // Stops go in ascending stopPriority, each waiting up to TimeToWaitForBladesToStop.
      info(s"Stopping blades: '${blades.size}'")
      (List(blades).flatten.sortBy(_.stopPriority)).foreach { b =>
        info(s"Stopping blade: '${b.name}', ID: '${b.id}'")
        b.stop(TimeToWaitForBladesToStop)
      }
      stopImpl()
      // Started at 1000 and stopped at 61000 adds 60000; resetting latestStart to 0 makes
      // getLifetimeRuntime stop counting a live run.
      val latestRuntime =  System.currentTimeMillis() - latestStart
      latestStart = 0
      lifetimeRuntime += latestRuntime
    }
  }

  /**
   * The monitor is re-entrant, so nested syncExecute calls don't deadlock; this method's type
   * parameter T shadows the blade type member.
   */
  def syncExecute[T](f: => T): T = synchronized {
    f
  }

  sealed abstract class AddBladeResult(source: T)
  case class BladeAdded(source: T) extends AddBladeResult(source)
  case class BladeUpdated(source: T, restarted: Boolean) extends AddBladeResult(source)

  /**
    * This method will add a blade but won't trigger the bladesConfigured callback. The caller of this method must
    * manually call blade.start and the bladesConfigured callback once all blades have been added. It is marked
    * private
    */
  private def addBladeNoCallback(source: BladeConfiguration): AddBladeResult = {
    if (!running) {
      throw new IllegalStateException("Cannot add blade. BladeManager is not running")
    } else {
      // Checked before getOrElseUpdate, because afterwards the id is always present.
      val bladeExisted = _blades.contains(source.bladeId)
      // A blade is built only for an unknown id; an existing one keeps its instance even if
      // bladeType changed.
      val blade: T = _blades.getOrElseUpdate(source.bladeId, Blade.apply[T](context, source.bladeType,
        BladeManager.toServiceType(source), source.bladeId, source.bladeName, logCollectorPipeline, metricsCollectorPipeline))

      try {
        // configure reports whether the blade restarted; the name is applied after it succeeds.
        val bladeRestarted = blade.configure(source.configuration)
        blade.name = source.bladeName

        if (bladeExisted) {
          BladeUpdated(blade, bladeRestarted)
        } else {
          // A freshly built blade must not be running yet, because the caller starts it.
          require(!blade.running)
          BladeAdded(blade)
        }
      } catch {
        case e: Throwable => {
          error(e, "Error while configuring blade: " + blade)
          // The entry is dropped whether the blade was new or existing, but it is not stopped here
          // before rethrowing.
          _blades.remove(source.bladeId)
          throw e
        }
      }
    }
  }

  /**
    * Add a new blade to the blade manager. This will call the bladesConfigured callback method on success.
    */
  def addBlade(source: BladeConfiguration) = {
    syncExecute {
      if (running) {
        // Captured before the attempt, since a failure removes the entry; it is then stopped and
        // reported as removed.
        val existingBlade = _blades.get(source.bladeId)
        val addBladeResult = try addBladeNoCallback(source) catch {
          case e: Throwable => {
            existingBlade.foreach(blade => {
              blade.stop(-1) //don't wait for blade stop
              bladesConfigured(List.empty, List(blade), List.empty)
            })
            throw e
          }
        }

        addBladeResult match {
          case BladeAdded(source) => {
            // The callback sees the new blade before it is started.
            bladesConfigured(List(source), List.empty, List.empty)
            source.start
          }
          case BladeUpdated(source, true) => {
            bladesConfigured(List.empty, List.empty, List(source))
          }
          // An update that needed no restart triggers no callback.
          case _ => noop // do nothing because the blade was not restarted
        }
        
      } else {
        throw new IllegalStateException("BladeManager is not running")
      }
    }
  }

  def removeBlade(bladeId: Long) : Unit = {
    syncExecute {
      if (running) {
        // An unknown id removes nothing and triggers no callback.
        val bladeOpt = _blades.remove(bladeId)
        bladeOpt.foreach(blade => {
          blade.stop(-1) //don't wait for blade stop
          bladesConfigured(List.empty, List(blade), List.empty)
        })
      } else {
        throw new IllegalStateException("BladeManager is not running")
      }
    }
  }

  /**
   * Treats source as the full desired set. With blades {1,2,3} and configs for 2 and 4, blade 2 is
   * updated, 4 is added, and 1 and 3 are stopped and removed.
   */
  def configure(source: Iterable[BladeConfiguration]) = syncExecute {
    if (running) {
      val bladesToStart = new ListBuffer[T]()
      val bladesRestarted = new ListBuffer[T]()
      // Snapshot copy; each id that configures successfully is struck off, and what remains gets
      // removed.
      val bladesToRemoveMap = HashMap[Long, T]() ++= _blades

      source foreach { bladeConfiguration =>
        try {
          val result = addBladeNoCallback(bladeConfiguration)

          result match {
            case BladeAdded(source) => bladesToStart.append(source)
            case BladeUpdated(source, true) => bladesRestarted.append(source)
            case _ => noop // do nothing because the blade was not restarted
          }

          bladesToRemoveMap.remove(bladeConfiguration.bladeId)
        } catch {
          // Only Exceptions are skipped. A failed existing blade stays in bladesToRemoveMap, so it
          // is stopped and reported as removed; a failed new id was never in the map.
          case e: Exception => {
            error(e, s"Exception while configuring blade ${new SourceId(bladeConfiguration.bladeId)}. Skipping it.")
          }
        }
      }

      bladesToRemoveMap.values.foreach(b => {
        b.stop(-1)
        _blades.remove(b.id)
      })

      // The callback fires only when something actually changed.
      if (bladesToStart.nonEmpty || bladesToRemoveMap.nonEmpty || bladesRestarted.nonEmpty) {
        bladesConfigured(bladesToStart.toList, bladesToRemoveMap.values.toList, bladesRestarted.toList)
      }

      // New blades start only after the callback has seen them.
      bladesToStart.foreach(_.start)
    }
  }

  def getUsageStats(): Iterable[(SourceId, String, SourceUsageStats)] = {
    // Reads the live map without the lock, so it can run during a reconfiguration.
    _blades.values.map { blade =>
      (new SourceId(blade.id), blade.name, blade.getUsageStats())
    }
  }

  def getBladeHeartbeats(blades: Iterable[Blade]): ListArray[BladeIdWithHeartbeatStatus] = {
    val bladeBeats = new ListArray[BladeIdWithHeartbeatStatus](blades.size, BladeIdWithHeartbeatStatus.SCHEMA$)
    blades.foreach(blade => bladeBeats.add(blade.getHeartbeat()))
    // Counts calls that carry at least one beat, not beats: three blades add 1.
    if (blades.nonEmpty) lifetimeHeartbeatsSent += 1
    bladeBeats
  }

  /**
   * Empty hooks that start and stop call after the blades have been handled.
   */
  protected def startImpl() {}

  protected def stopImpl() {}

  /**
   * Called after a new set of blades have been configured.
   * @param newBlades Any newly start()-ed blades.
   * @param oldBlades Any stop()-ed blades.
   * @param bladesRestarted Any blades that have been restarted because their configuration changed.
   */
  protected def bladesConfigured(newBlades: List[T], oldBlades: List[T], bladesRestarted: List[T]) {}

  //-------------MBean attributes--------------//
  var lifetimeStart: Long = 0
  var lifetimeHeartbeatsSent: Long = 0
  var latestStart: Long = 0
  var lifetimeRuntime: Long = 0
  var lifetimeMetricsSent: Long = 0
  //-------------------------------------------//

  //-------------MBean methods--------------//
  def isRunning: Boolean = running
  /**
   * Each entry is the string of an (id, blade) pair.
   */
  def getActiveBlades: java.util.List[String] = _blades.map(_.toString).toList.asJava
  def getSourceCount: Int = _blades.size
  def getMetricsSent: Long = lifetimeMetricsSent
  def getBeatsSent: Long = lifetimeHeartbeatsSent
  def getStartTime: Long = lifetimeStart
  /**
   * With lifetimeRuntime 60000 and a run that began 5000 ms ago, this returns 65000.
   */
  def getLifetimeRuntime: Long = {
    if (latestStart == 0) {
      lifetimeRuntime
    } else {
      val lengthCurrentRun = System.currentTimeMillis() - latestStart
      lifetimeRuntime + lengthCurrentRun
    }
  }
  //-------------------------------------------//
}

case class BladeConfiguration(bladeId: Long, bladeType: Int, bladeName: String, configuration: Map[String, String]) {
  /**
   * Lists every field, including the whole configuration map.
   */
  override def toString =
    "BladeConfiguration(bladeId=%s, bladeType=%s, bladeName=%s, configuration=[%s])".
      format(bladeId, bladeType, bladeName, configuration)
}

object BladeManager extends Logging {
  def toServiceType(bladeConfiguration: BladeConfiguration): Option[CollectionServiceType] = {
    toServiceType(bladeConfiguration.configuration)
  }

  /**
   * Looks in this order: a third-party reference, then the service type property, then the content
   * type property. From the reference, Other and Rum yield None and fall through to the next
   * lookup. Bad JSON, an empty resource list or a resource that isn't a ThirdPartyLocator throws;
   * the catch logs a warning and returns None.
   */
  def toServiceType(configuration: Map[String, String]): Option[CollectionServiceType] = {
    try {
      // Do we have a third party service type?
      configuration.get(JsonSourceSerializer.ThirdPartyTypeFieldName)
        .flatMap(thirdPartyRefString => {
          val thirdPartyRef = ThirdPartyRefSerializer.deserializeThirdPartyRef(JsonMethods.parse(thirdPartyRefString))
          thirdPartyRef.resources.head.asInstanceOf[ThirdPartyLocator].serviceType match {
            case CollectionServiceType.Other => None
            case CollectionServiceType.Rum => None
            case serviceType => Some(serviceType)
          }
        })
        // Or a Hosted Collector collected source type?
        .orElse(configuration.get(JsonSourceSerializer.ServiceTypePropertyName).flatMap(contentType => CollectionServiceType(contentType)))
        // Or is it a provisioned collector source type?
        .orElse(configuration.get(JsonSourceSerializer.ContentTypePropertyName).flatMap(contentType => CollectionServiceType(contentType)))
    } catch {
      case e: Exception =>
        warn(e, s"Exception when trying to get CollectionServiceType")
        None
    }
  }
}

/**
 * Management interface that BladeManager implements and registers in its constructor; each getter
 * reads the manager's counters or blade map.
 */
trait BladeManagerMBean {
  def isRunning: Boolean
  def getActiveBlades: java.util.List[String]
  def getSourceCount: Int
  def getBeatsSent: Long
  def getMetricsSent: Long
  def getLifetimeRuntime: Long
  def getStartTime: Long
}
