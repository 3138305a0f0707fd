package com.quavenor.collector.canonical.thirdparty

/**
 * Pairs channel info with an optional expiry. expiration defaults to None.
 */
case class WatchpointChannel
(
  /*
   * Watchpoint details like channel Id, resource Id, tenant id. Differs with the third party pushing notifications to us.
   */
  info: WatchpointChannelInfo,
  /* GMT timestamp in ms when the current watchpoint expires. */
  expiration: Option[Long] = None
)
