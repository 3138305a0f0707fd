/*
 * A path variant with required namespace, hub name and consumer group, and an optional region.
 */
package com.quavenor.collector.canonical.thirdparty

case class AzureEventHubPath
(
  namespace: String,
  eventHubName: String,
  consumerGroup: String,
  region: Option[String] = None
) extends ThirdPartyPath
