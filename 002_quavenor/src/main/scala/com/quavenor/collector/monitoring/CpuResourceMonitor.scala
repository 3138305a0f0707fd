/*
 * Reports the collector process's CPU usage through SIGAR, a remotely configured CPU target, and a
 * mutable list of resource consumers; CollectorResourceMonitor mixes all three into one
 * ResourceMonitor. The target stays None until initialize is called, after which changes to
 * cpuTarget replace it in an AtomicReference.
 */
package com.quavenor.collector.monitoring

import java.util.concurrent.atomic.AtomicReference

import com.quavenor.collector.RemoteConfiguration
import com.quavenor.util.log.Logging
import org.hyperic.sigar.Sigar

import scala.util.Try

abstract class CpuResourceMonitor(sigar: Sigar) extends ResourceMonitor {

  override def resourceName = "CPU"

  /**
   * A missing native library or failed lookup yields -1 instead of failing construction.
   */
  val collectorPid: Long = try {
    sigar.getPid
  } catch {
    case _: UnsatisfiedLinkError =>
      warn("SIGAR library not available"); -1
    case ex: Exception =>
      warn(ex, "Unable to get Collector PID"); -1
  }

  /**
   * Any failure here, including integer division by zero cores, is rethrown as
   * CpuStatusUnavailableException.
   */
  override def currentResourceUsage: Int = Try {
    // Scales the percent by 100 and truncates, so 0.376 becomes 37.
    var usage = (sigar.getProcCpu(collectorPid).getPercent * 100d).toInt

    val isWindows = System.getProperty("os.name").toLowerCase().contains("win")
    // On Windows the value is divided by the summed core count, e.g. 200 over 4 cores gives 50.
    if (isWindows) {
      val cores = sigar.getCpuInfoList.map(cpu => cpu.getTotalCores).sum
      usage = usage.toInt / cores
    }
    usage
  }.getOrElse(throw new CpuStatusUnavailableException())
}

trait RemoteTargetCpuListener extends ResourceMonitor with Logging {

  override def targetResourceUsage: Option[Int] = _currentTarget.get()

  private val _currentTarget = new AtomicReference[Option[Int]](None)

  private var _configuration: Option[RemoteConfiguration] = None

  private val CpuTargetPropertyName: String = "cpuTarget"

  private def newTarget(): Option[Int] = {
    // A missing key returns the default -1, which is filtered out, so the target becomes None.
    _configuration.map(_.getInt(CpuTargetPropertyName, -1)).filter(_ != -1).flatMap(Option.apply)
  }

  def initialize(configuration: RemoteConfiguration): Unit = {
    _configuration = Some(configuration)
    _currentTarget.set(newTarget())

    info("Initializing CPU Resource Monitor with a target of " + _currentTarget)

    configuration.listen(CpuTargetPropertyName, () => {
      val target = newTarget()
      info("Setting CPU Resource Monitor with a target of " + target)
      _currentTarget.set(target)
    }, executeOnContext = false)
  }
}

trait ResourceUsers extends ResourceMonitor with Logging {

  /**
   * Returns an immutable snapshot of the buffer at the time of the call.
   */
  override def consumers : List[ResourceUser] = _resourceList.toList

  private val _resourceList = new collection.mutable.ListBuffer[ResourceUser]()

  def +=(user: ResourceUser): Unit = _resourceList += user

  /**
   * Removes only the first matching entry, since += accepts duplicates.
   */
  def -=(user: ResourceUser): Unit = _resourceList -= user

}

class CollectorResourceMonitor(sigar: Sigar) extends CpuResourceMonitor(sigar) with RemoteTargetCpuListener with ResourceUsers {
}

class CpuStatusUnavailableException extends Exception
