/*
 * Maps each concrete canonical Source and Collector class to its interchange enum value. Derived
 * maps expose the same source mapping as the enum's numeric id or its name. The implicit
 * conversions let a class object stand wherever a SourceType or CollectorType is expected. Every
 * lookup goes through Map.apply on the exact Class, so an unlisted class, including a subclass of
 * a listed one, throws NoSuchElementException.
 */
package com.quavenor.collector

import com.quavenor.interchange.collector.{CollectorType, SourceType}

package object canonical {
  /**
   * Each key is an exact runtime class, and a source class added elsewhere must also be added
   * here, or the lookups below fail for it.
   */
  val CanonicalSourcesToEnumTypes: Map[Class[_ <: Source], SourceType.Value] = Map(
    classOf[LocalFileSource]             -> SourceType.LocalFile,
    classOf[RemoteFileSource]            -> SourceType.RemoteFile,
    classOf[SyslogSource]                -> SourceType.Syslog,
    classOf[LocalWindowsEventLogSource]  -> SourceType.LocalWindowsEventLog,
    classOf[RemoteWindowsEventLogSource] -> SourceType.RemoteWindowsEventLog,
    classOf[ScriptSource]                -> SourceType.Script,
    classOf[AlertSource]                 -> SourceType.Alert,
    classOf[S3BucketSource]              -> SourceType.AmazonS3,
    classOf[SystemStatsSource]           -> SourceType.SystemStats,
    classOf[HttpSource]                  -> SourceType.Http,
    classOf[PollingSource]               -> SourceType.Polling,
    classOf[RemoteWindowsPerfMonSource]  -> SourceType.RemoteWindowsPerfMon,
    classOf[LocalWindowsPerfMonSource]   -> SourceType.LocalWindowsPerfMon,
    classOf[RemoteFileSourceV2]          -> SourceType.RemoteFileV2,
    classOf[DockerLogSource]             -> SourceType.DockerLog,
    classOf[GraphiteSource]              -> SourceType.Graphite,
    classOf[DockerStatsSource]           -> SourceType.DockerStats,
    classOf[CloudsyslogSource]           -> SourceType.Cloudsyslog,
    classOf[StreamingMetricsSource]      -> SourceType.StreamingMetrics,
    classOf[UniversalSource]             -> SourceType.Universal,
    classOf[LocalWindowsActiveDirectoryLogSource] -> SourceType.ActiveDirectory
  )

  val CanonicalCollectorsToEnumTypes: Map[Class[_ <: Collector], CollectorType.Value] = Map(
    classOf[InstalledCollector]          -> CollectorType.Installable,
    classOf[HostedCollector]             -> CollectorType.Hosted
  )

  /**
   * mapValues gives a view that reruns the function on each access, and toMap copies the results
   * into a strict map once, for example RemoteFileSource mapped to SourceType.RemoteFile.id.
   */
  val CanonicalSourcesToIntTypes: Map[Class[_ <: Source], Int] = CanonicalSourcesToEnumTypes.
    mapValues(_.id).
    toMap

  /**
   * The value is the Enumeration value's name, as returned by toString.
   */
  val CanonicalSourcesToStringTypes: Map[Class[_ <: Source], String] = CanonicalSourcesToEnumTypes.
    mapValues(_.toString).
    toMap

  val CanonicalPackageName: String = "com.quavenor.collector.canonical"

  /**
   * Being implicit, this conversion applies silently wherever a source class is used as a
   * SourceType, so an unmapped class fails at that point at runtime.
   */
  implicit def canonicalSource2type(source: Class[_ <: Source]): SourceType.SourceType = {
    CanonicalSourcesToEnumTypes(source)
  }

  implicit def canonicalCollector2type(collector: Class[_ <: Collector]): CollectorType.CollectorType = {
    CanonicalCollectorsToEnumTypes(collector)
  }
}
