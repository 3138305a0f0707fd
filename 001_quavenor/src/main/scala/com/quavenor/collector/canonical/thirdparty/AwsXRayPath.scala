/*
 * A path variant limited only by an optional list of regions, defaulting to None.
 */
package com.quavenor.collector.canonical.thirdparty

case class AwsXRayPath
(
  limitToRegions: Option[List[String]] = None
) extends ThirdPartyPath
