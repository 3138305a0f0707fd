/*
 * Runs a background thread that, once unpaused, sends a collector heartbeat on each pulse and, on
 * every fifth pass, sends a metric wrapping that heartbeat plus a blade health status instead.
 * While paused, each pass pings the service through the registration manager, passing
 * collectorControl.online and offline as the success and failure callbacks. start creates the
 * thread on first use and unpauses it, pause changes the sleep interval and suspends sending, and
 * stop ends the loop and adds the run length to the lifetime runtime. The collaborator fields
 * default to null and are used by the loop, so they must be set before start.
 */
package com.quavenor.collector.state

import com.quavenor.collector.auth.CollectorRegistrationManager
import com.quavenor.collector.blade.LocalBladeManager
import com.quavenor.collector.canonical.{CollectorStatus, CollectorWrapperState}
import com.quavenor.collector.{AwsMetadataCache, LocalStateManager}
import com.quavenor.interchange.collector.v1.{BladeIdWithHeartbeatStatus, _}
import com.quavenor.util.Util
import com.quavenor.util.lifecycle.SafeRunnable
import org.apache.avro.Schema
import org.apache.avro.Schema.Type
import org.digitalresearch.avrox.util.ListArray
import org.json4s.NoTypeHints
import org.json4s.native.Serialization

import scala.jdk.CollectionConverters._

/**
  * Heartbeat generator for heartbeats and metrics to be sent to some specific collector
  */
class HeartbeatManager extends SafeRunnable {
  /**
   * Plain counters updated by safeRun after each successful send; the heartbeat embedded in a
   * metric is not counted in lifetimeHeartbeatsSent.
   */
  var lifetimeHeartbeatsSent = 0L
  var lifetimeHealthStatusesSent = 0L
  var lifetimeMetricsSent = 0L
  /**
   * lifetimeRuntime holds milliseconds of finished runs; latestStart is the current run's start
   * time or 0 when stopped; lifetimeStart is set only once, at the first start.
   */
  var lifetimeRuntime = 0L
  var latestStart = 0L
  var lifetimeStart = 0L
  var outboundCollectorProtocol: OutboundCollectorProtocol = _
  var registrationManager: CollectorRegistrationManager = _
  var collectorControl: CollectorControl = _
  var bladeManager: LocalBladeManager = _
  var localStateManager: LocalStateManager = _

  /**
   * Atomic because start, stop and pause flip these flags from the caller's thread while safeRun
   * polls them on the heartbeat thread.
   */
  private val _running = new java.util.concurrent.atomic.AtomicBoolean(false)
  private def running = _running.get
  private def running_=(r: Boolean) = _running.set(r)

  private val _paused = new java.util.concurrent.atomic.AtomicBoolean(true) // start paused so that we wait for the collector online signal
  private def paused = _paused.get
  private def paused_=(p: Boolean) = _paused.set(p)

  /**
   * Milliseconds slept after every loop pass; pause may replace it and start resets it to 15
   * seconds.
   */
  var pulse = 1000 * 15
  var thread: Thread = _

  /**
   * Only a call made while not running creates a thread and records latestStart; every call resets
   * pulse and unpauses, so calling start on a running manager just resumes sending.
   */
  def start: Unit = {
    pulse = 1000 * 15 // reset the pulse
    if (!running) {
      running = true
      thread = new Thread(this, "Heartbeat Manager")
      thread.start()
      latestStart = System.currentTimeMillis()
      if (lifetimeStart == 0) {
        lifetimeStart = latestStart
      }
    }
    paused = false
  }

  def beatsSent = lifetimeHeartbeatsSent

  /**
   * For example, with 60000 ms of finished runs and a run that began 5000 ms ago, the result is
   * 65000.
   */
  def getLifetimeRuntime = {
    // A latestStart of 0 means the manager is not running, so no current run is added.
    if (latestStart == 0) {
      lifetimeRuntime
    } else {
      val lengthCurrentRun = System.currentTimeMillis() - latestStart
      lifetimeRuntime + lengthCurrentRun
    }
  }

  def metricsSent = lifetimeMetricsSent

  /**
   * Clearing running lets the loop exit after its current sleep; with waitForEnd the caller waits
   * at most one pulse, and a thread still alive afterwards is interrupted.
   */
  def stop(waitForEnd: Boolean) {
    if (running) {
      running = false
      registrationManager.logEndpointIPs()

      if (waitForEnd) {
        thread.join(pulse)
      }
      if (thread.isAlive) {
        thread.interrupt()
      }
      // The current run is folded into lifetimeRuntime and latestStart is zeroed so
      // getLifetimeRuntime does not count it twice.
      val lengthCurrentRun = System.currentTimeMillis() - latestStart
      lifetimeRuntime = lifetimeRuntime + lengthCurrentRun
      if (latestStart == 0) {
        // this should never happen
      }
      latestStart = 0

    }
  }

  //TODO: Use execution contexts instead of having various ways to handle pausing/interrupting a thread
  def pause(pulse: Int) {
    // The loop keeps running while paused, pinging instead of sending, and sleeps for the new
    // pulse between pings.
    this.pulse = pulse
    paused = true
  }

  def safeRun: Unit = {
    // Counts 0, 1, 2 and 3 send plain heartbeats; at 4 a metric goes out and the count resets, so
    // one pass in five carries metrics.
    var repsTillMetric = 0
    while (running) {
      try {
        if (!paused) {
          val collectorHeartbeat = getHeartbeat()
          if (repsTillMetric <= 3) {
            // just send a regular heartbeat
            outboundCollectorProtocol.sendHeartbeat(collectorHeartbeat)
            repsTillMetric += 1
            lifetimeHeartbeatsSent += 1
          } else {
            // add in metrics
            val collectorMetric = getMetric()
            collectorMetric.setHeartbeat(collectorHeartbeat)
            outboundCollectorProtocol.sendMetric(collectorMetric)

            repsTillMetric = 0
            lifetimeMetricsSent += 1

            // The health status goes out in the same pass as the metric, so its run number tracks
            // metric passes.
            outboundCollectorProtocol.sendHealthStatus(getHealthStatus())
            lifetimeHealthStatusesSent += 1
          }
        } else {
          info("Pinging sumo service....")
          registrationManager.pingOnceInitialized(this,
            collectorControl.online,
            //once this collector has successfully pinged the sumo service, try to have it put online
            collectorControl.offline) //if the collector fails to ping, then offline it
        }
      } catch {
        // OfflineException is dropped silently and any other exception is logged; either way the
        // loop carries on to the sleep below.
        case o: OfflineException =>
          Util.noop()
        case e: Exception =>
          warn(e, "Unexpected exception in heartbeat thread.")
      }

      debug(s"Waiting now for $pulse milliseconds")
      // Sleeping after every pass, including failed ones, keeps errors from turning the loop into
      // a busy spin.
      Util.sleepQuietly(pulse)
    }
  }

  /**
   * Builds a heartbeat with collector id 0 and the state machine's current status; if gathering
   * blade heartbeats throws, the error is logged and the heartbeat is still returned, so a blade
   * failure never suppresses the collector's own beat.
   */
  def getHeartbeat(): CollectorHeartbeat = {
    // assemble the heartbeat
    val collectorHeartbeat = new CollectorHeartbeat()
    collectorHeartbeat.setCollectorId(0)
    collectorHeartbeat.setStatus(getStatus)
    collectorHeartbeat.setTimestamp(System.currentTimeMillis())
    collectorHeartbeat.setHeartbeatForBlades(new ListArray(0, Schema.createArray(BladeIdWithHeartbeatStatus.SCHEMA$)))

    val timestamp = new java.util.Date(collectorHeartbeat.getTimestamp)
    debug(s"Getting heartbeat: time ${timestamp.toString}, status ${collectorHeartbeat.getStatus}, for collector $this")

    try {
      collectorHeartbeat.getHeartbeatForBlades.addAll(bladeManager.getBladeHeartbeats)
    } catch {
      case e: Exception =>
        error(s"Error collecting status/heartbeat for blades at time ${System.currentTimeMillis()} when collector status is ${getStatus}")
    }

    collectorHeartbeat
  }

  /**
   * Drains the blade manager's pending health statuses, so each is sent at most once; the run
   * number logged is the counter plus one because safeRun increments it only after sending.
   */
  def getHealthStatus(): CollectorHealthStatus = {
    val healthStatusForBladesList = new ListArray[BladeHealthStatuses](0, Schema.createArray(BladeHealthStatuses.SCHEMA$))
    val healthStatusForBlades = bladeManager.getAndClearBladeHealthStatues
    healthStatusForBladesList.addAll(healthStatusForBlades)

    // Only blades with at least one status are counted for the log line; all blades are still
    // sent.
    val numBladesWithHealth = healthStatusForBlades.asScala.count(_.getBladeStatuses.size > 0)
    info(s"Getting health status for ${numBladesWithHealth} blades for run ${lifetimeHealthStatusesSent + 1}")
    debug(s"Health status for blades = ${healthStatusForBlades} for run ${lifetimeHealthStatusesSent + 1}")

    // Collector-level identity fields are left as zero or empty values.
    CollectorHealthStatus.newBuilder()
      .setCollectorId(0L)
      .setCollectorName("")
      .setCustomerId(0L)
      .setHealthStatus(List.empty[HealthStatus].asJava)
      .setHealthStatusForBlades(healthStatusForBladesList)
      .build()
  }

  /**
   * Each accessor wraps a possibly null value in Option so that safeAdd skips a missing property
   * instead of sending null.
   */
  def collectorVersion: Option[String] = Option(localStateManager.currentVersion).map(_.toString)

  def osName: Option[String] = Option(localStateManager.osName)

  def osVersion: Option[String] = Option(localStateManager.osVersion)

  def osArch: Option[String] = Option(localStateManager.osArch)

  def osDescription: Option[String] = Option(localStateManager.osDescription)

  def jreVersion: Option[String] = Option(localStateManager.jreVersion).map(_.toString)

  def fipsEnabled: Option[Boolean] = Option(localStateManager.fipsEnabled)

  def getInstanceId: Option[String] = AwsMetadataCache.getMetadata(AwsMetadataCache.InstanceIdKey)

  def getRegion: Option[String] = AwsMetadataCache.getMetadata(AwsMetadataCache.RegionKey)

  def getInstanceType: Option[String] = AwsMetadataCache.getMetadata(AwsMetadataCache.InstanceTypeKey)

  def getAvailabilityZone: Option[String] = AwsMetadataCache.getMetadata(AwsMetadataCache.AvailabilityZoneKey)

  def getAccountId: Option[String] = AwsMetadataCache.getMetadata(AwsMetadataCache.AccountIdKey)

  /**
   * A non-configurable or wrapper-disabled setup wins over a customized JRE; the result is always
   * Some.
   */
  def getCollectorWrapperState: Option[CollectorWrapperState] = {

    val isNonConfigurable = localStateManager.isNonConfigurable
    val isWrapperDisabled = localStateManager.isWrapperDisabled
    if(isNonConfigurable || isWrapperDisabled) {
      Some(CollectorWrapperState.WrapperDisabled)
    } else {
      // a JRE other than the one shipped with the collector is in use
      if(localStateManager.isCustomizedJRE) Some(CollectorWrapperState.CustomizedJRE)
      else {
        // They are using the JRE that came with the collector
        Some(CollectorWrapperState.Normal)
      }
    }
  }

  /**
   * Each metric list is created with an initial capacity taken from the blade count; string
   * metrics get four extra slots.
   */
  def getMetric(): CollectorMetric = {
    val collectorMetric = new CollectorMetric()
    collectorMetric.setCollectorId(0)
    collectorMetric.setTimestamp(System.currentTimeMillis())

    // initialize capacity for the array
    collectorMetric.setBladeIdsForCollector(new ListArray[java.lang.Long](bladeManager.getNumberOfBlades, Type.LONG))
    collectorMetric.setDoubleMetrics(new ListArray[IdWithDoubleMetric](bladeManager.getNumberOfBlades, IdWithDoubleMetric.SCHEMA$))
    collectorMetric.setLongMetrics(new ListArray[IdWithLongMetric](bladeManager.getNumberOfBlades, IdWithLongMetric.SCHEMA$))
    collectorMetric.setStringMetrics(new ListArray[IdWithStringMetric](bladeManager.getNumberOfBlades + 4, IdWithStringMetric.SCHEMA$))
    collectorMetric.setBooleanMetrics(new ListArray[IdWithBooleanMetric](bladeManager.getNumberOfBlades, IdWithBooleanMetric.SCHEMA$))

    // copy data element by element (it's a primitive so it should be copied, not referenced)
    val bladeIdList = bladeManager.getBladeIdList
    // Blade ids are copied one at a time into the metric's own list.
    for (i <- 0 until bladeIdList.size()) {
      collectorMetric.getBladeIdsForCollector.add(bladeIdList.get(i))
    }
    addAllCollectorMetrics(collectorMetric)

    debug(s"Getting metrics: time ${collectorMetric.getTimestamp} for collector $this")
    collectorMetric
  }

  def getDockerApiVersions(): Option[String] = {
    // "transform" the set of versions to a single JSON string
    val dockerApiVersionString = Serialization.write(bladeManager.context.dockerApiVersionSet)(Serialization.formats(NoTypeHints))

    Some(dockerApiVersionString)
  }

  /**
   * Adds twelve string properties, one boolean and one long; any None value is skipped by the
   * helpers.
   */
  def addAllCollectorMetrics(collectorMetric: com.quavenor.interchange.collector.v1.CollectorMetric): Unit = {
    safeAdd(collectorMetric, CollectorStatus.CollectorVersionProperty, collectorVersion)
    safeAdd(collectorMetric, CollectorStatus.OsNameProperty, osName)
    safeAdd(collectorMetric, CollectorStatus.OsVersionProperty, osVersion)
    safeAdd(collectorMetric, CollectorStatus.OsArchProperty, osArch)
    safeAdd(collectorMetric, CollectorStatus.OsDescriptionProperty, osDescription)
    safeAdd(collectorMetric, CollectorStatus.JavaVersionProperty, jreVersion)
    safeAdd(collectorMetric, CollectorStatus.InstanceIdProperty, getInstanceId)
    safeAdd(collectorMetric, CollectorStatus.RegionProperty, getRegion)
    safeAdd(collectorMetric, CollectorStatus.InstanceTypeProperty, getInstanceType)
    safeAdd(collectorMetric, CollectorStatus.AvailabilityZoneProperty, getAvailabilityZone)
    safeAdd(collectorMetric, CollectorStatus.AccountIdProperty, getAccountId)
    safeAdd(collectorMetric, CollectorStatus.DockerApiVersions, getDockerApiVersions())

    safeAddBoolean(collectorMetric, CollectorStatus.FipsEnabledProperty, fipsEnabled)
    // The wrapper state goes out as its numeric id in the long metrics.
    safeAddLong(collectorMetric, CollectorStatus.CollectorWrapperStateProperty, getCollectorWrapperState.map(_.id))
  }

  /**
   * Appends a named string metric only when a value is present; safeAddLong and safeAddBoolean do
   * the same for their types.
   */
  def safeAdd(collectorMetric: CollectorMetric, name: String, valueOpt: Option[String]): Unit = {
    valueOpt.foreach {
      value: String => collectorMetric.getStringMetrics.add(MetricConverter.stringMetric(name, value))
    }
  }

  def safeAddLong(collectorMetric: CollectorMetric, name: String, valueOpt: Option[Long]): Unit = {
    valueOpt.foreach {
      value: Long => collectorMetric.getLongMetrics().add(MetricConverter.longMetric(name, value))
    }
  }

  def safeAddBoolean(collectorMetric: CollectorMetric, name: String, valueOpt: Option[Boolean]): Unit = {
    valueOpt.foreach {
      value: Boolean => collectorMetric.getBooleanMetrics.add(MetricConverter.booleanMetric(name, value))
    }
  }

  /**
   * Read anew on every call, so the status in a heartbeat and in a later error message can differ.
   */
  def getStatus = CollectorStateMachine.getCurrentState.getId
}
