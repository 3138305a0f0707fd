/*
 * Watchpoint channel info made of a channel id and a resource id.
 */
package com.quavenor.collector.canonical.thirdparty

case class GoogleAppsChannelInfo
(
  channelId: String,
  resourceId: String
) extends WatchpointChannelInfo
