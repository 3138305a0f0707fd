/*
 * A path variant with a required workload and an optional region.
 */
package com.quavenor.collector.canonical.thirdparty

case class O365NotificationPath
(
  workload: String,
  region: Option[String] = None,
) extends ThirdPartyPath
