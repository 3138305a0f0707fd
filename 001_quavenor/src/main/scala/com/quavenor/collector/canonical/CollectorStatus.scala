/*
 * Models a collector's reported state as a CollectorStatus, which combines a SystemInfo of
 * optional host and runtime details, a lastSeenAlive timestamp in milliseconds and a marker for
 * the hosted or installed type. HostedCollectorStatus and InstalledCollectorStatus build the two
 * kinds. CollectorStatus.apply chooses between them by matching the Collector's class and fills
 * installed ones from a TypelessStatus. The companion also holds a string key named after each
 * SystemInfo field, and CollectorWrapperState names four fixed ids.
 */
package com.quavenor.collector.canonical

import com.quavenor.util.collector.CollectorVersion.Unknown
import com.quavenor.util.collector.{CollectorVersion, MediaType}

/**
 * lastSeenAlive defaults to the wall-clock time at construction, so statuses built without it
 * carry their creation moment, while statusType has no default and must always be given.
 */
case class CollectorStatus(systemInformation: SystemInfo = SystemInfo(),
                           lastSeenAlive: Long = System.currentTimeMillis(),
                           statusType: CollectorStatusType) {
    /**
     * These accessors forward to systemInformation, but instanceId, region, instanceType,
     * availabilityZone, accountId and dockerApiVersions are not forwarded and must be read from
     * systemInformation directly.
     */
    def collectorVersion = systemInformation.collectorVersion

    def osVersion = systemInformation.osVersion

    def osName = systemInformation.osName

    def osArch = systemInformation.osArch

    def osDescription = systemInformation.osDescription

    def javaVersion = systemInformation.javaVersion

    def collectorWrapperState: Option[CollectorWrapperState] = systemInformation.collectorWrapperState

    def fipsEnabled: Option[Boolean] = systemInformation.fipsEnabled
}

case class SystemInfo(collectorVersion: CollectorVersion = Unknown,
                      osVersion: Option[String] = None,
                      osName: Option[String] = None,
                      osArch: Option[String] = None,
                      osDescription: Option[String] = None,
                      javaVersion: Option[String] = None,
                      instanceId: Option[String] = None,
                      region: Option[String] = None,
                      instanceType: Option[String] = None,
                      availabilityZone: Option[String] = None,
                      accountId: Option[String] = None,
                      collectorWrapperState: Option[CollectorWrapperState] = None,
                      fipsEnabled: Option[Boolean] = None,
                      dockerApiVersions: Option[String] = None) {
    /**
     * Each missing OS field is passed as an empty string, so a SystemInfo with none of osName,
     * osArch or osVersion hands MediaType.fromOSInformation three empty strings.
     */
    def mediaType = MediaType.fromOSInformation(osName.getOrElse(""), osArch.getOrElse(""), osVersion.getOrElse(""))
}

/**
 * Sealed, so HostedStatus and InstalledStatus are its only cases in this file, and matches on it
 * can be checked for exhaustiveness.
 */
sealed trait CollectorStatusType

object HostedCollectorStatus {
    def apply(): CollectorStatus = {
        // Hosted statuses carry no system details, and the timestamp is taken anew on each call.
        CollectorStatus(SystemInfo(), System.currentTimeMillis(), HostedStatus)
    }
}

case object HostedStatus extends CollectorStatusType

object InstalledCollectorStatus {
    /**
     * lastSeenAlive is the only parameter without a default, and since it comes last, callers that
     * skip earlier ones pass it by name; dockerApiVersions is not a parameter, so the built
     * SystemInfo leaves it None.
     */
    def apply(collectorVersion: CollectorVersion = CollectorVersion.Unknown,
              osVersion: Option[String] = None,
              osName: Option[String] = None,
              osArch: Option[String] = None,
              osDescription: Option[String] = None,
              javaVersion: Option[String] = None,
              instanceId: Option[String] = None,
              region: Option[String] = None,
              instanceType: Option[String] = None,
              availabilityZone: Option[String] = None,
              accountId: Option[String] = None,
              collectorWrapperState: Option[CollectorWrapperState] = None,
              fipsEnabled: Option[Boolean] = None,
              lastSeenAlive: Long): CollectorStatus = {
        CollectorStatus(
            SystemInfo(
                collectorVersion,
                osVersion,
                osName,
                osArch,
                osDescription,
                javaVersion,
                instanceId,
                region,
                instanceType,
                availabilityZone,
                accountId,
                collectorWrapperState,
                fipsEnabled),
            lastSeenAlive,
            InstalledStatus)
    }
}

case object InstalledStatus extends CollectorStatusType

// The state of the wrapper, identified by a plain long id rather than an enumeration.
case class CollectorWrapperState(id: Long)

// Main states
object CollectorWrapperState {
    /**
     * Because CollectorWrapperState is a case class, any instance with the same id compares equal
     * to these constants, and ids outside 0 to 3 still build a valid value.
     */
    val Normal = CollectorWrapperState(0)
    val WrapperDisabled = CollectorWrapperState(1)
    val CustomizedJRE = CollectorWrapperState(2)
    val Conflict = CollectorWrapperState(3)
}

object CollectorStatus {
    val CollectorVersionProperty = "collector.version"
    val OsVersionProperty = "os.version"
    val OsNameProperty = "os.name"
    val OsArchProperty = "os.arch"
    val OsDescriptionProperty = "os.description"
    val JavaVersionProperty = "java.version"
    val InstanceIdProperty = "instance.id"
    val RegionProperty = "region"
    val InstanceTypeProperty = "instance.type"
    val AvailabilityZoneProperty = "availability.zone"
    val AccountIdProperty = "account.id"
    val CollectorWrapperStateProperty = "collector.wrapper.state"
    val FipsEnabledProperty = "fips.enabled"
    val DockerApiVersions = "docker.api.versions"

    /**
     * Hosted collectors ignore statusOpt and get an empty SystemInfo stamped with the current
     * time. Installed collectors take both the system info and lastSeenAlive from the status, or
     * from the TypelessStatus defaults when there is none.
     */
    def apply(collector: Collector, statusOpt: Option[TypelessStatus]): CollectorStatus = {
        collector match {
            case _: HostedCollector => HostedCollectorStatus()
            case _: InstalledCollector =>
                // With no status, the fallback TypelessStatus gives an empty SystemInfo and a
                // lastSeenAlive equal to the time of this call.
                val TypelessStatus(systemInfo, lastSeenAlive) = statusOpt.getOrElse(TypelessStatus())
                new CollectorStatus(systemInfo, lastSeenAlive, InstalledStatus)
        }
    }
}

/**
 * Holds the same system info and timestamp pair as CollectorStatus without a type;
 * CollectorStatus.apply supplies the type from the collector's class.
 */
case class TypelessStatus(systemInfo: SystemInfo = SystemInfo(), lastSeenAlive: Long = System.currentTimeMillis())
