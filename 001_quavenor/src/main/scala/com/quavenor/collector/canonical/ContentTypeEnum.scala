/*
 * Holds the canonical content-type names as plain String constants that the lookup sets, blade
 * typing and source validation compare by exact, case-sensitive string equality.
 */
package com.quavenor.collector.canonical

object ContentTypeEnum {
  val AwsMetadata = "AwsMetadata"
  val AwsInventory = "AwsInventory"
  val AwsXRay = "AwsXRay"
  val AwsMoose = "AwsMoose"
  val AwsSecurityLake = "AwsSecurityLake"
  val AwsS3OnDemand = "AwsS3OnDemand"
  val AzureEventHubLog = "AzureEventHubLog"
  val AzureMetrics = "AzureMetrics"
  val Carbon2 = "Carbon2"
  /**
   * The constant's name and its value differ here, and lookups match the value "AwsCloudWatch".
   */
  val CloudWatch = "AwsCloudWatch"
  val DockerMetrics = "DockerMetrics"
  val DockerJson = "DockerJson"
  val GcpMetrics = "GcpMetrics"
  val GoogleAppsAuditPushNotification = "GoogleAppsAuditPushNotification"
  val Graphite = "Graphite"
  val HostMetrics = "HostMetrics"
  val JFrogArtifactory = "JFrogArtifactory"
  val JFrogBintray = "JFrogBintray"
  val Logplex = "Logplex"

  // Derived sources
  val MetricFromLog = "MetricFromLog"
  /**
   * MetricFromTrace, MetricFromMonitor and RumMetricFromTrace, like MetricFromLog, sit in no
   * ContentTypeLookup set, so BladeType.getBladeTypeOpt yields None for them and
   * Source.contentTypeValidation rejects them.
   */
  val MetricFromTrace = "MetricFromTrace"
  val MetricFromMonitor = "MetricFromMonitor"
  val RumMetricFromTrace = "RumMetricFromTrace"
  val O365AuditNotification = "O365AuditNotification"
  val Prometheus = "Prometheus"
  val Zipkin = "Zipkin"
  /**
   * Rum is in no lookup set; Source.contentTypeValidation accepts it only because it adds Rum to
   * its set explicitly.
   */
  val Rum = "Rum"
  val RumTrace = "RumTrace"
  val RumLog = "RumLog"
  val KinesisMetric = "KinesisMetric"
  val KinesisLog = "KinesisLog"

  // OpenTelemetry
  val Otlp = "Otlp"
  val OtlpLog = "OtlpLog"
  val OtlpMetric = "OtlpMetric"
  val OtlpTrace = "OtlpTrace"
  // Universal Collection
  val Universal = "Universal"

  val Zoom = "Zoom"
}
