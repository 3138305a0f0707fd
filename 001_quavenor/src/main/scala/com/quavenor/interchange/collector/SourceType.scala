/*
 * Defines the collector source kinds, each with a fixed integer id, and a table pairing most kinds
 * with two class-name suffixes. `unapply` turns an Int id into a kind for pattern matching.
 * `fromClassName` works the other way: it finds a kind by checking whether a class name ends with
 * either suffix in its pair.
 */
package com.quavenor.interchange.collector

object SourceType extends Enumeration {
  type SourceType = Value
  val RemoteFile: Value = Value(1)
  val LocalFileCat: Value = Value(2)
  val Syslog: Value = Value(3)
  val LocalFile: Value = Value(4)
  val RemoteWindowsEventLog: Value = Value(5)
  val Script: Value = Value(6)
  val RemoteWindowsPerfMon: Value = Value(7)
  val LocalWindowsEventLog: Value = Value(8)
  val AmazonS3: Value = Value(9)
  val Alert: Value = Value(10)
  val SystemStats: Value = Value(11)
  /**
   * The explicit name makes `toString` and `withName` use "HTTP" instead of the field name "Http".
   */
  val Http: Value = Value(12, "HTTP")
  val RemoteFileV2: Value = Value(13)
  val RemoteFileV2Internal: Value = Value(14)
  val LocalWindowsPerfMon: Value = Value(15)
  val Polling: Value = Value(16)
  val DockerLog: Value = Value(17)
  val Graphite: Value = Value(18)
  val DockerStats: Value = Value(19)
  val Cloudsyslog: Value = Value(20)
  val StreamingMetrics: Value = Value(21)
  val Universal: Value = Value(22)
  val ActiveDirectory: Value = Value(23)

  /**
   * `apply` throws NoSuchElementException for an unknown id such as 99, so this extractor throws
   * instead of returning None.
   */
  def unapply(x: Int): Option[SourceType] = Some(SourceType.apply(x))

  // source type -> (source class name, blade class name)
  protected val classNames: Map[SourceType.Value, (String, String)] = Map[SourceType.Value, (String, String)](
    RemoteFile -> ("RemoteFileSource", "SSHFileTailBlade"),
    LocalFileCat -> ("", ""),  // empty names never match a class name
    Syslog -> ("SyslogSource", "SyslogBlade"),
    LocalFile -> ("LocalFileSource", "WildcardLocalFileTailBlade"),
    RemoteWindowsEventLog -> ("RemoteWindowsEventLogSource", "WindowsEventLogBlade"),
    Script -> ("AlertSource", "AlertBlade"),
    RemoteWindowsPerfMon -> ("RemoteWindowsPerfMonSource", "RemoteWindowsPerfMonBlade"),
    LocalWindowsEventLog -> ("LocalWindowsEventLogSource", "LocalWindowsEventLogBlade"),
    AmazonS3 -> ("S3BucketSource", "AmazonS3Blade"),
    Alert -> ("AlertSource", "AlertBlade"),
    SystemStats -> ("SystemStatsSource", "SystemStatsBlade"),
    Http -> ("HttpSource", "HTTPBlade"),
    RemoteFileV2 -> ("RemoteFileSourceV2", "RemoteWildcardBlade"),
    RemoteFileV2Internal -> ("", ""),   // empty names never match a class name
    LocalWindowsPerfMon -> ("LocalWindowsPerfMonSource", "LocalWindowsPerfMonBlade"),
    Polling -> ("PollingSource", "PollingBlade"),
    DockerLog -> ("DockerLogSource", "DockerLogBlade"),
    Graphite -> ("GraphiteSource", "StreamingMetricsBlade"),
    DockerStats -> ("DockerStatsSource", "DockerStatsBlade"),
    Cloudsyslog -> ("CloudsyslogSource", "CloudsyslogBlade"),
    Universal -> ("UniversalSource", "UniversalBlade"),
    ActiveDirectory -> ("LocalWindowsActiveDirectoryLogSource", "WinActiveDirectoryInventoryBlade")
    // StreamingMetrics has no class names
  )

  /**
   * Returns the first kind that matches, ignoring case; for example "com.x.SyslogBlade" ends with
   * "syslogblade" and gives Syslog. An unmatched name gives None. Script and Alert share the same
   * names, so for "AlertBlade" the result is whichever one the Map iterates first.
   */
  def fromClassName(className: String): Option[SourceType] = {
    def endsWith(lhs: String, rhs: String): Boolean = {
      // The nonEmpty check is needed because every string ends with "", which would make the empty
      // entries match any name.
      rhs.nonEmpty && lhs.toLowerCase.endsWith(rhs.toLowerCase())
    }

    (for {
      (k, v) <- classNames if endsWith(className, v._1) || endsWith(className, v._2)
    } yield k).headOption
  }

}
