/*
 * Holds six user-facing sentences describing why a collection tracker reports a problem, looked up
 * by id with apply or by exact text with withName.
 */
package com.quavenor.collector.health.tracker.model

/**
 * Possible tracker descriptions for Installed Collectors
 */
object KeyedInstalledCollectorTrackerDescription extends Enumeration {

  /**
   * Ids here run 0 to 5, while the error enumeration uses other ids: remote connection is 0 here
   * but 4 there.
   */
  val RemoteConnectionFailed = Value(0, "File collection is not working as expected because it's unable to establish connection to the remote source.")

  val PathAccessDenied = Value(1, "File collection is not working as expected because of permission issues.")

  val InvalidFilePath = Value(2, "File collection is not working as expected because of an invalid path.")

  val DockerClientBuildingFailed = Value(3, "Failed building docker client to connect to daemon.")

  val EventChannelConnectionFailed = Value(4, "Windows Event Log collection is not working as expected because it failed to connect to the event channels.")

  /**
   * Only this sentence does not name a collection type, unlike the file and event log descriptions
   * above.
   */
  val HostConnectionFailed = Value(5, "Collection is not working as expected because it failed to connect to the host.")
}
