/*
 * Enumerates every collection service type and gives lookups over it: a name-to-value map, a
 * string parser, an implicit conversion to String and category checks. The metrics, logs and trace
 * checks delegate to ContentTypeLookup, and the Kinesis check uses a private set of two members.
 * Enumeration assigns ids in declaration order, so inserting a value mid-list shifts the id of
 * every later one.
 */
package com.quavenor.collector.canonical.thirdparty

import com.quavenor.collector.canonical.ContentTypeLookup

object CollectionServiceType extends Enumeration {
  type CollectionServiceType = Value
  /* AWS */
  val AwsS3Bucket = Value
  val AwsS3ArchiveBucket = Value
  val AwsS3OnDemand = Value
  val AwsCloudTrailBucket = Value
  val AwsCloudFrontBucket = Value
  val AwsConfigBucket = Value
  val AwsElbBucket = Value
  val AwsS3AuditBucket = Value
  val AwsCloudWatch = Value
  val AwsMoose = Value
  val AwsSecurityLake = Value
  val AwsMetadata = Value
  val AwsInventory = Value
  val AwsXRay = Value

  val AzureBlobStore = Value
  val AzureEventHubLog = Value
  val AzureMetrics = Value

  val GcpMetrics = Value
  val GoogleAppsAuditPushNotification = Value
  val GoogleCloudLogs = Value
  val O365AuditNotification = Value

  val Apache = Value
  val Cisco = Value
  val IIS = Value
  val Linux = Value
  val Nginx = Value
  val PAN = Value
  val Varnish = Value
  val MySQL = Value
  val Akamai = Value
  val OSX = Value
  val WindowsEvent = Value
  val WindowsPerformance = Value
  val Tomcat = Value
  val HostMetrics = Value
  val DockerMetrics = Value
  val DockerJson = Value

  /* Metrics */
  val Graphite = Value
  val CollectD = Value
  val StatsD = Value
  val DropWizard = Value
  val Carbon2 = Value
  val Prometheus = Value

  val Trace = Value

  /* Heroku Drains */
  val Logplex = Value

  /* Kinesis data sources */
  val KinesisMetric = Value
  val KinesisLog = Value

  /* RUM source */
  val Rum = Value
  val RumTrace = Value
  val RumLog = Value

  /* OTLP */
  val OtlpLog = Value
  val OtlpMetric = Value
  val OtlpTrace = Value

  val Universal = Value

  /* Zoom */
  val Zoom = Value

  val Other = Value

  /**
   * Built from values, so it must come after all Value declarations; placed earlier during object
   * initialisation, it would see an incomplete set. Keys are the val names, for example
   * "AwsCloudWatch" maps to AwsCloudWatch.
   */
  val stringToServiceType: Map[String, Value] = values.map(t => t.toString -> t).toMap

  private val kinesisServiceTypes = Set(KinesisLog, KinesisMetric)

  /**
   * Exact, case-sensitive match on the val name: "KinesisLog" gives Some(KinesisLog), while
   * "kinesislog" or an unknown name gives None.
   */
  def apply(sourceType: String): Option[Value] = stringToServiceType.get(sourceType)

  /**
   * Lets a service type be passed wherever a String is expected, yielding its val name.
   */
  implicit def collectionServiceType2String(serviceType: CollectionServiceType): String = serviceType.toString

  def isMetrics(serviceType: CollectionServiceType): Boolean = ContentTypeLookup.isMetrics(serviceType)

  def isLogs(serviceType: CollectionServiceType): Boolean = ContentTypeLookup.isLogs(serviceType)

  def isTrace(serviceType: CollectionServiceType): Boolean = ContentTypeLookup.isTrace(serviceType)

  /**
   * Returns true only for Some(KinesisLog) or Some(KinesisMetric); None and every other type give
   * false.
   */
  def isKinesisServiceType(serviceTypeOpt: Option[CollectionServiceType]): Boolean = serviceTypeOpt match {
    case Some(serviceType) => kinesisServiceTypes.contains(serviceType)
    case _ => false
  }
}
