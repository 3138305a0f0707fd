/*
 * Docker connection settings for log and stats collection are built here, either from a flat
 * string property map or from a JSON blade object, and turned into a docker-java client. The
 * shared case class holds the host, the TLS certificate, which containers to collect and the
 * connection limits. The log and stats subclasses copy those settings through the auxiliary
 * constructor and add their own fields. Subclass equality and hashing go through toMap, so only
 * keys placed in that map count. Building a client wraps the config in a delegate whose
 * ObjectMapper sends docker-java model types through a custom deserializer, which is given a copy
 * of the mapper taken before the custom module was added.
 */
package com.quavenor.collector.blade.docker

import java.io.File
import java.net.{InetAddress, URI}

import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier
import com.fasterxml.jackson.databind.module.SimpleModule
import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.model.DockerObject
import com.github.dockerjava.core.DefaultDockerClientConfig.Builder
import com.github.dockerjava.core.{DefaultDockerClientConfig, DockerClientImpl, DockerClientConfig, DockerClientConfigDelegate}
import com.github.dockerjava.jaxrs.JerseyDockerHttpClient
import com.quavenor.collector.CollectorProperties
import com.quavenor.collector.blade.docker.DockerConfiguration.PropertyNames
import com.quavenor.collector.canonical.reflect.converters.StringToSelectedMetricConverter
import com.quavenor.collector.util.ListPropsHelper.{getListProps, getListPropsFromJson, getPropsMap}
import com.quavenor.collector.util.Sugar
import com.quavenor.interchange.collector.ItemListFilter
import com.quavenor.interchange.types.SelectedMetric
import com.quavenor.util.log.Logging
import com.quavenor.util.time.TimeConstants.TimeIntWrapper
import org.apache.commons.lang3.builder.HashCodeBuilder

import scala.util.Try

/**
 * The last three fields and ignoreOlderThanStartTime are left out of toMap, so equals and hashCode
 * ignore them.
 */
class DockerLogConfiguration(clientConfig: DockerConfiguration,
                             val collectEvents: Boolean,
                             val ignoreOlderThanStartTime: Long,
                             val idToLastSavedTimestamp: Option[JsonNode] = None,
                             val activeContainers: Option[JsonNode] = None,
                             val legacyContainers: Option[JsonNode] = None
                            ) extends DockerConfiguration(clientConfig) {
  override def toMap: Map[String, Any] =
    super.toMap + (PropertyNames.collectEvents -> collectEvents)

  override def equals(obj: scala.Any): Boolean =
    // Compares toMap output, so two instances that differ only in timestamps, container nodes or
    // connection limits compare equal.
    obj.isInstanceOf[DockerLogConfiguration] && obj.asInstanceOf[DockerLogConfiguration].toMap == toMap

  /**
   * Hashes the same map that equals compares, which keeps the two consistent.
   */
  override def hashCode(): Int = new HashCodeBuilder().append(toMap).toHashCode
}

object DockerLogConfiguration extends Serializable {
  def apply(configuration: Map[String, String]): DockerLogConfiguration = {
    // A missing key defaults to true; any value other than "true" or "false" (case-insensitive)
    // makes toBoolean throw IllegalArgumentException.
    val collectEvents = configuration.getOrElse(PropertyNames.collectEvents, "true").toBoolean
    // A missing key gives 0; a non-numeric value throws NumberFormatException.
    val ignoreOlderThanStartTime = configuration.getOrElse(PropertyNames.ignoreOlderThanStartTime, "0").toLong

    new DockerLogConfiguration(
      DockerConfiguration(configuration), collectEvents, ignoreOlderThanStartTime
    )
  }

  def apply(bladeObject: JsonNode): DockerLogConfiguration = {
    // The key must be present, because JsonNode.get returns null for a missing field.
    val collectEvents = bladeObject.get(PropertyNames.collectEvents).booleanValue
    val idToLastSavedTimestamp = Option(bladeObject.get(PropertyNames.idToLastSavedTimestamp))
    val activeContainers = Option(bladeObject.get(PropertyNames.activeContainers))
    // Read from the "containers" key, which has no PropertyNames entry; an absent key gives None.
    val legacyContainers = Option(bladeObject.get("containers"))

    // ignoreOlderThanStartTime is always 0 for blade objects.
    new DockerLogConfiguration(
      DockerConfiguration(bladeObject), collectEvents, 0, idToLastSavedTimestamp, activeContainers, legacyContainers
    )
  }
}

/**
 * activeContainers is not added to toMap, so it does not affect equals or hashCode.
 */
class DockerStatsConfiguration(clientConfig: DockerConfiguration,
                               val pollInterval: Long,
                               val metrics: List[SelectedMetric],
                               val activeContainers: Option[JsonNode] = None) extends DockerConfiguration(clientConfig) {
  override def toMap: Map[String, Any] =
    // Metrics are turned back to text with the same converter, so equality compares their string
    // form.
    super.toMap ++ Map(PropertyNames.pollInterval -> pollInterval, PropertyNames.metrics -> DockerStatsConfiguration.metricsListToString(metrics))

  override def equals(obj: scala.Any): Boolean =
    obj.isInstanceOf[DockerStatsConfiguration] && obj.asInstanceOf[DockerStatsConfiguration].toMap == toMap

  override def hashCode(): Int = new HashCodeBuilder().append(toMap).toHashCode
}

object DockerStatsConfiguration extends Serializable {
  /**
   * One converter instance serves both directions: string to metrics, and metrics back to string.
   */
  private val converter = new StringToSelectedMetricConverter
  def stringToMetricsList(string: String): List[SelectedMetric] = converter(string).asInstanceOf[List[SelectedMetric]]
  def metricsListToString(list: List[SelectedMetric]): String = converter.unapply(list).asInstanceOf[String]

  def apply(configuration: Map[String, String]): DockerStatsConfiguration = {
    // A missing pollInterval defaults to 0.
    val pollInterval = configuration.getOrElse(PropertyNames.pollInterval, "0").toLong
    val metrics = stringToMetricsList(configuration.getOrElse(PropertyNames.metrics, ""))

    new DockerStatsConfiguration(
      DockerConfiguration(configuration), pollInterval, metrics
    )
  }

  def apply(bladeObject: JsonNode): DockerStatsConfiguration = {
    // Both pollInterval and metrics must be present in the blade object, since get returns null
    // for missing fields.
    val pollInterval = bladeObject.get(PropertyNames.pollInterval).longValue
    val metrics = stringToMetricsList(bladeObject.get(PropertyNames.metrics).textValue)
    val activeContainers = Option(bladeObject.get(PropertyNames.activeContainers))

    new DockerStatsConfiguration(
      DockerConfiguration(bladeObject), pollInterval, metrics, activeContainers
    )
  }
}

/**
 * Case-class equality uses all eight fields, unlike the toMap-based equality of the subclasses.
 */
case class DockerConfiguration(dockerHost: String,
                               contentType: String,
                               certPath: Option[String],
                               allContainers: Boolean,
                               specifiedContainers: Set[String],
                               maxConnections: Int,
                               connectTimeout: Long,
                               readTimeoutInMinute: Int
                              ) {
  // Construction throws IllegalArgumentException when a cert path is set while FIPS mode is on;
  // subclasses hit this too, because they construct through this class.
  require(!certPath.isDefined || !CollectorProperties.fipsEnabled, "Cert path is not supported in FIPS mode.")

  /**
   * Copies every field of an already-built configuration; the log and stats subclasses use this to
   * inherit the parsed base settings.
   */
  def this(config: DockerConfiguration) = this(
    config.dockerHost, config.contentType, config.certPath, config.allContainers, config.specifiedContainers, config.maxConnections, config.connectTimeout,
    config.readTimeoutInMinute)

  /**
   * @param version Docker API version this client will use to make the calls.
   * @return A new DockerClient object that will communicate with the configured host
   */
  def build(version: DockerApiVersion): DockerClient = {
    // Starts from docker-java's default config builder, then overrides only the API version and
    // the host.
    val configBuilder: Builder =
      DefaultDockerClientConfig.createDefaultConfigBuilder
        .withApiVersion(version.toString)
        .withDockerHost(dockerHost)

    // TLS verification is switched on only when a cert path survived parsing; otherwise it is
    // explicitly off.
    val authorizedBuilder = certPath match {
      case Some(path) => configBuilder.withDockerTlsVerify(true).withDockerCertPath(path)
      case None => configBuilder.withDockerTlsVerify(false)
    }
    val dockerClientConfig = authorizedBuilder.build()

    // Wrap the config in a delegate that supplies its own ObjectMapper (defined below).
    val dockerClientConfigDelegate = getDockerClientConfigDelegate(dockerClientConfig)

    // Jersey client with max connections and timeouts
    val dockerHttpClient = new JerseyDockerHttpClient.Builder()
      .dockerHost(dockerClientConfigDelegate.getDockerHost)
      .sslConfig(dockerClientConfigDelegate.getSSLConfig)
      .maxPerRouteConnections(maxConnections)
      .maxTotalConnections(maxConnections)
      .connectionRequestTimeout(1.minutesAsMs.toInt)
      .readTimeout(readTimeoutInMinute.minutesAsMs.toInt)
      .connectTimeout(connectTimeout.toInt)
      .build

    // The HTTP client uses maxConnections both per route and in total, waits at most one minute
    // for a pooled connection, and converts readTimeoutInMinute to milliseconds; connectTimeout is
    // already in milliseconds and is truncated to Int.
    DockerClientImpl.getInstance(dockerClientConfigDelegate, dockerHttpClient)
  }

  /**
   * Docker reports names such as "/web"; the leading slash is trimmed, so "web" is matched against
   * specifiedContainers. allContainers short-circuits the check.
   */
  def filterName(name: String): Boolean = {
    allContainers || ItemListFilter.filterItem(Sugar.trimLeadingSlash(name), specifiedContainers.toList)
  }

  /**
   * Holds back extraThreadsForEvents (1) for the event stream. For example, a DockerMaxConnections
   * property of 10 gives maxConnections 11, which leaves 10 for containers.
   */
  def maxConnectionsForContainers: Int = maxConnections - DockerConfiguration.extraThreadsForEvents

  def toMap: Map[String, Any] =
    Map(PropertyNames.uri -> dockerHost,
      PropertyNames.contentType -> contentType,
      PropertyNames.certPath -> certPath.getOrElse(""),
      PropertyNames.allContainers -> allContainers) ++ getPropsMap(specifiedContainers.toList, PropertyNames.specifiedContainers)

  def host: String = {
    // the host part of uri is not recognizable by docker client when uri starts with "unix" protocol. Such uri is actually
    // in quite common use as representing local host daemon, so need to take special care here and use the
    // default host (the local host name) as reported host for this case.
    if (dockerHost.toLowerCase.startsWith("unix")) {
      DockerConfiguration.defaultHost
    } else {
      // If failed to get the host from URL, just use the default host.
      Try(new URI(dockerHost).getHost).toOption.flatMap(Option(_)).getOrElse(DockerConfiguration.defaultHost)
    }
  }

  /*
   * This is a pattern come from Open Close Principle (OCP). This allows us to customize
   * a class' behavior without copying all of the code from the original implementation.
   */
  private def getDockerClientConfigDelegate(dockerClientConfig: DockerClientConfig): DockerClientConfigDelegate = {
    // An anonymous delegate that passes every setting through to the wrapped config and overrides
    // only getObjectMapper.
    new DockerClientConfigDelegate(dockerClientConfig) {
      // A lenient mapper: unknown JSON fields are ignored, empty beans serialize, and property
      // names, enums and values match case-insensitively.
      private val objectMapper = new ObjectMapper()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
        .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
        .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
        .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_VALUES)
      // The copy is taken before the module is registered, so it lacks the DockerObject modifier.
      // Deserializing through it therefore does not re-enter the custom deserializer.
      private val originalObjectMapper = objectMapper.copy()

      {
        // This initializer runs after both mapper fields are set; registering the module before
        // the copy is made would put the modifier into the copy as well.
        objectMapper.registerModule(
          new SimpleModule("docker-java") {
            override def setupModule(context: Module.SetupContext): Unit = {
              super.setupModule(context)
              context.addBeanDeserializerModifier(
                new BeanDeserializerModifier {
                  override def modifyDeserializer(
                                                   config: DeserializationConfig,
                                                   beanDesc: BeanDescription,
                                                   deserializer: JsonDeserializer[_]): JsonDeserializer[_] = {
                    // Only docker-java model types are wrapped; every other type keeps Jackson's
                    // default deserializer.
                    if (beanDesc.getType.isTypeOrSubTypeOf(classOf[DockerObject])) {
                      new DockerObjectDeserializerImpl(deserializer, beanDesc, originalObjectMapper)
                    } else {
                      deserializer
                    }
                  }
                }
              )
            }
          }
        )
      }

      // docker-java gets the customized mapper rather than the wrapped config's own mapper.
      override def getObjectMapper: ObjectMapper = objectMapper
    }
  }
}

object DockerConfiguration extends Logging {
  // Local host name, falling back to "localhost" when it can't be resolved.
  lazy val defaultHost= try {
    // Lazy, so the lookup happens on first use and at most once; any failure falls back to
    // "localhost" and is logged at info level.
    InetAddress.getLocalHost.getHostName
  } catch {
    case e: Exception =>
      info(e, s"can't resolve localhost")
      "localhost"
  }

  /**
   * These keys are shared by map parsing, JSON parsing and toMap, so renaming one changes all
   * three.
   */
  object PropertyNames {
    val collectEvents = "collectEvents"
    val pollInterval = "pollInterval"
    val metrics = "metrics"
    val uri = "uri"
    val contentType = "contentType"
    val certPath = "certPath"
    val allContainers = "allContainers"
    val specifiedContainers = "specifiedContainers"
    val activeContainers = "activeContainers"
    val idToLastSavedTimestamp = "idToLastSavedTimestamp"
    val ignoreOlderThanStartTime = "ignoreOlderThanStartTime"
  }

  /**
   * Used only when the property map has no uri entry; the JSON path requires uri.
   */
  val defaultUri = "unix:///var/run/docker.sock"
  val defaultMaxPerContainerConnections = 40
  val extraThreadsForEvents = 1
  /**
   * Three seconds expressed in milliseconds, passed as connectTimeout.
   */
  val defaultConnectTimeout = 3.secondsAsMs
  val defaultContainerBlockerMultiplier = 10
  val defaultIdToLastSavedTimestampSizeMultiplier = 100
  /**
   * Read from collector properties once, when this object initializes, with one connection added
   * for the event stream.
   */
  val maxConnections: Int = CollectorProperties.DockerMaxConnections.get + extraThreadsForEvents
  val maxContainerErrorPerMinute: Int = CollectorProperties.DockerMaxContainerErrorPerMinute.get
  val readTimeOutInMinute: Int = CollectorProperties.DockerReadTimeoutInMinute.get
  val blockProblematicContainerInMs: Long = CollectorProperties.DockerBlockProblematicContainerMs.get

  // These log lines run once, on the object's first access.
  info(s"Effective docker maxConnections is ${this.maxConnections}")
  info(s"Effective docker maxContainerErrorPerMinute is ${this.maxContainerErrorPerMinute}")
  info(s"Effective docker blockProblematicContainerInMs is ${this.blockProblematicContainerInMs}")
  info(s"Effective docker readTimeOutInMinute is ${this.readTimeOutInMinute}")

  /**
   * Collection of always used settings regardless it's log or stats collection
   */
  def apply(configuration: Map[String, String]): DockerConfiguration = {
    // Please note: same regardless it's log or stats collection,
    // default uri is always "unix:///var/run/docker.sock"
    val uri = configuration.getOrElse(PropertyNames.uri, defaultUri)
    val contentType = configuration.getOrElse(PropertyNames.contentType, "")
    val certPath = configuration.getOrElse(PropertyNames.certPath, "")
    // Normalizes the scheme and decides whether the cert path is kept.
    val (dockerHost, certPathOpt) = getHostWithAuthentication(uri, certPath)
    val allContainers = configuration.getOrElse(PropertyNames.allContainers, "false").toBoolean
    // Building a set drops duplicate container names.
    val specifiedContainers = getListProps(configuration, PropertyNames.specifiedContainers).toSet

    DockerConfiguration(dockerHost, contentType, certPathOpt, allContainers, specifiedContainers, maxConnections, defaultConnectTimeout, readTimeOutInMinute)
  }

  /**
   * Collection of always used settings regardless it's log or stats collection
   */
  def apply(bladeObject: JsonNode): DockerConfiguration = {
    // The uri field must be present in the blade object.
    val uri = bladeObject.get(PropertyNames.uri).textValue
    val contentType = Option(bladeObject.get(PropertyNames.contentType)) match {
      case Some(value) => value.textValue
      case None => ""
    }
    // An absent certPath becomes null, which getHostWithAuthentication checks for before touching
    // the file system.
    val certPath = Option(bladeObject.get(PropertyNames.certPath)).map(_.textValue).orNull
    val (dockerHost, certPathOpt) = getHostWithAuthentication(uri, certPath)
    // allContainers must be present in the blade object.
    val allContainers = bladeObject.get(PropertyNames.allContainers).booleanValue
    val specifiedContainers = getListPropsFromJson(bladeObject, PropertyNames.specifiedContainers).toSet

    DockerConfiguration(dockerHost, contentType, certPathOpt, allContainers, specifiedContainers, maxConnections, defaultConnectTimeout, readTimeOutInMinute)
  }

  private def getHostWithAuthentication(uri: String, certPath: String): (String, Option[String]) = {
    // The whole URI is lowercased and trimmed before the scheme checks, so the returned host
    // string is lowercased too, except for unix socket paths, which keep their case (the docker
    // client matches the scheme "unix" exactly, so that stays lowercased).
    val trimmedUri = uri.trim
    val standardizedUri = trimmedUri.toLowerCase
    if (standardizedUri.startsWith("unix://")) {
      ("unix" + trimmedUri.substring(4), None)
    } else if (standardizedUri.startsWith("http://")) {
      ("tcp" + standardizedUri.substring(4), None)
    } else {
      // Only https and tcp URIs look at the cert path, and it is kept only when the file exists at
      // parse time.
      val certPathOpt = if (certPath != null && new File(certPath).exists) Some(certPath) else None
      if (standardizedUri.startsWith("https://")) {
        if (certPathOpt.isEmpty) {
          // A missing certificate is only warned about; the https host is still returned, with no
          // cert, so build turns TLS verification off.
          warn(s"Cannot find valid certificate path [$certPath] for Docker uri [$standardizedUri]")
        }
        ("tcp" + standardizedUri.substring(5), certPathOpt)
      } else if (standardizedUri.startsWith("tcp://")) {
        (standardizedUri, certPathOpt)
      } else {
        // Any other scheme, or an empty URI, is rejected; the message shows the lowercased URI.
        throw new IllegalArgumentException(s"Not supported protocol in uri [$standardizedUri]")
      }
    }
  }

}
