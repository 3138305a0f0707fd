/*
 * Sorts content-type strings into trace, metric and log sets by exact membership, and lists the
 * types refused when a source is created. BladeType.getBladeTypeOpt tests these sets in metric,
 * trace, log order. Source.contentTypeValidation unions them and then subtracts
 * invalidContentTypesForSourceCreation.
 */
package com.quavenor.collector.canonical

object ContentTypeLookup {
  val traceTypes = Set(
    ContentTypeEnum.Zipkin,
    ContentTypeEnum.RumTrace,
    ContentTypeEnum.OtlpTrace,
  )
  /**
   * Otlp is in both this set and logTypes; because BladeType tests metrics first, Otlp resolves to
   * METRIC.
   */
  val metricTypes = Set(
    ContentTypeEnum.CloudWatch,
    ContentTypeEnum.AwsMetadata,
    ContentTypeEnum.AwsInventory,
    ContentTypeEnum.AwsXRay,
    ContentTypeEnum.AzureMetrics,
    ContentTypeEnum.Carbon2,
    ContentTypeEnum.GcpMetrics,
    ContentTypeEnum.Prometheus,
    ContentTypeEnum.Graphite,
    ContentTypeEnum.HostMetrics,
    ContentTypeEnum.DockerMetrics,
    ContentTypeEnum.KinesisMetric,
    ContentTypeEnum.OtlpMetric,
    ContentTypeEnum.Otlp,
  )
  /**
   * Mixes ContentTypeEnum constants with string literals that have no constant, and both are
   * matched the same way, so a literal must be spelled exactly as sources send it.
   */
  val logTypes = Set(
    "Akamai", "Apache",
    "AwsCloudFrontBucket", "AwsCloudTrailBucket", "AwsConfigBucket", "AwsElbBucket",
    "AwsS3AuditBucket", "AwsS3Bucket", "AwsS3ArchiveBucket", ContentTypeEnum.AwsS3OnDemand, "AzureBlobStore",
    "Cisco", ContentTypeEnum.GoogleAppsAuditPushNotification, "GoogleCloudLogs", "IIS",
    ContentTypeEnum.JFrogArtifactory, ContentTypeEnum.JFrogBintray, "Linux", "MySQL", "Nginx", ContentTypeEnum.O365AuditNotification, "OSX", "Other",
    "PAN", "Tomcat", "Varnish", "WindowsEvent", "WindowsPerformance",
    ContentTypeEnum.DockerJson, ContentTypeEnum.KinesisLog, ContentTypeEnum.Otlp, ContentTypeEnum.OtlpLog, ContentTypeEnum.RumLog,
    ContentTypeEnum.AwsMoose, ContentTypeEnum.AwsSecurityLake, ContentTypeEnum.AzureEventHubLog, ContentTypeEnum.Zoom
  )

  /**
   * Subtracted last in Source.contentTypeValidation, so these OTLP and RUM types are refused even
   * though the trace, metric and log sets contain them; plain Otlp is not in this set and stays
   * accepted.
   */
  val invalidContentTypesForSourceCreation = Set(ContentTypeEnum.OtlpLog, ContentTypeEnum.OtlpMetric, ContentTypeEnum.OtlpTrace, ContentTypeEnum.RumTrace, ContentTypeEnum.RumLog)

  def isMetrics(contentType: String): Boolean = metricTypes.contains(contentType)

  def isLogs(contentType: String): Boolean = logTypes.contains(contentType)

  def isTrace(contentType: String): Boolean = traceTypes.contains(contentType)
}
