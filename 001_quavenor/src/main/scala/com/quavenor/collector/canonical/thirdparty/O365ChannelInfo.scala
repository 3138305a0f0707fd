/*
 * Watchpoint channel info made of a tenant id and a content type.
 */
package com.quavenor.collector.canonical.thirdparty

case class O365ChannelInfo
(
  tenantId: String,
  contentType: String
) extends WatchpointChannelInfo
