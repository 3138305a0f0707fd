/*
 * A path variant with optional region, service and custom-service lists, all defaulting to None.
 */
package com.quavenor.collector.canonical.thirdparty

case class GcpMetricsPath
(
  limitToRegions: Option[List[String]] = None,
  limitToServices: Option[List[String]] = None,
  customServices: Option[List[String]] = None,
) extends ThirdPartyPath
