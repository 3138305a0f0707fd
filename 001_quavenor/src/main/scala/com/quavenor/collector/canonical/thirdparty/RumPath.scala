/*
 * A path variant made only of optional settings; samplingRate defaults to Some(1.0), while
 * application and service names, ignored URLs, custom tags, country, CORS trace-header URLs and
 * deployment environment all default to None.
 */
package com.quavenor.collector.canonical.thirdparty

case class RumPath
(
  applicationName: Option[String] = None,
  serviceName: Option[String] = None,
  samplingRate: Option[Double] = Some(1.0),
  ignoreUrls: Option[List[String]] = None,
  customTags: Option[Map[String, String]] = None,
  selectedCountry: Option[String] = None,
  propagateTraceHeaderCorsUrls: Option[List[String]] = None,
  deploymentEnvironment: Option[String] = None
) extends ThirdPartyPath
