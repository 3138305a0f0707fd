/*
 * Defines sample Source subclasses and prebuilt instances of them. TestSource and
 * TestLocalFileSource carry fields and methods tagged Password, Internal or Excluded. The
 * companion object holds string constants naming those members and factory methods that return
 * fully populated sources. getDefault(clazz) picks one example per concrete source class, and the
 * last three builders derive S3 variants from one PollingSource by copying. TestThirdPartyAuth
 * supplies a ThirdPartyAuth whose password field is tagged Password.
 */
package com.quavenor.collector.canonical.reflect.samples

import com.quavenor.collector.canonical._
import com.quavenor.collector.canonical.ValidationDSL._
import com.quavenor.collector.canonical.fields.{EventFormat, EventMessage, NetworkProtocol, Port, SidStyle}
import com.quavenor.collector.canonical.json._
import com.quavenor.collector.canonical.thirdparty._
import com.quavenor.interchange.types.{CollectorId, ProcessMatcher, ProcessMetrics, SelectedMetric, SourceId, WMIQuery}
import com.quavenor.util.time.TimeConstants._
import com.quavenor.util.types.Metadata
import org.json4s.native.JsonMethods
import java.io.File

import scala.annotation.meta.field

case class TestSource(override val base: SourceBaseProperties,
  anOptionalInt: Int = 4,
  @(Password @field) aRequiredString: String,
  anOption: Option[Long],
  aMethodMappedField: String = "",
  @(Internal @field) internalString: String = "")
  extends Source(base) {
  /**
   * The no-argument constructor leaves base and aRequiredString null and repeats the other
   * defaults (4, None, "", ""). Anything that reads base on an instance built this way gets null.
   */
  def this() = this(null.asInstanceOf[SourceBaseProperties], 4, null, None, "", "")

  /**
   * Derived from anOption rather than stored: true for BasicTestSource's Some(5), false for None.
   */
  @Internal
  def aBooleanMethod = anOption.isDefined

  @Excluded
  def shouldNotBeSerialized = ???

  /**
   * Builds a JSON AST through TestSourceJsonSerializer and prints it with compact, so the result
   * is one line of JSON with no whitespace between tokens.
   */
  override def toString(): String = {
    // explicitly mask secrets by calling a custom JSON serializer
    val maskedSource = TestSourceJsonSerializer.serialize(this)
    JsonMethods.compact(JsonMethods.render(maskedSource))
  }
}

/**
 * Same constructor shape as TestSource. It differs by overriding charsetValidation and by keeping
 * the case-class toString, which prints every field including aRequiredString.
 */
case class TestLocalFileSource(override val base: SourceBaseProperties,
  anOptionalInt: Int = 4,
  @(Password @field) aRequiredString: String,
  anOption: Option[Long],
  aMethodMappedField: String = "",
  @(Internal @field) internalString: String = "")
  extends Source(base) {
  def this() = this(null.asInstanceOf[SourceBaseProperties], 4, null, None, "", "")

  @Internal
  def aBooleanMethod = anOption.isDefined

  @Excluded
  def shouldNotBeSerialized = ???

  /**
   * Passes only when charsetName is exactly "UTF-16LE"; any other name, including a different
   * spelling of the same charset, yields InvalidCharsetName(charsetName) through the orElse from
   * ValidationDSL.
   */
  @Excluded
  override protected def charsetValidation = charsetName == "UTF-16LE" orElse InvalidCharsetName(charsetName)
}

object TestSource {
  /**
   * Each string matches a member name of TestSource character for character, so renaming a
   * parameter or method requires changing the matching constant.
   */
  val OptionalIntName = "anOptionalInt"
  val RequiredStringName = "aRequiredString"
  val OptionName = "anOption"
  val MethodMappedFieldName = "aMethodMappedField"
  val InternalStringFieldName = "internalString"
  val BooleanMethodName = "aBooleanMethod"
  val ToStringMethodName = "toString"

  /**
   * Minimal instance: timestamp parsing and multi-line processing are off, there are no filters,
   * and cutoffTimestamp is 0. anOptionalInt keeps its default of 4, and aMethodMappedField and
   * internalString stay "".
   */
  val BasicTestSource = TestSource(SourceBaseProperties(id = 1, version = 2, collectorId = 3, name = "basic", timestampParsing = false, timestampFormat = None, timestampFormats = List.empty, multiLineProcessing = false, multiLineBoundaryRegex = None, forceTimeZone = false, timeZone = None, filters = List.empty, cutoffTimestamp = 0L), aRequiredString = "string", anOption = Some(5))

  /**
   * Sets every optional base field, including a Google Apps audit locator carrying all four OAuth
   * values and one filter of each of the five filter kinds. The unnamed 4 fills anOptionalInt by
   * position.
   */
  val FullTestSource = TestSource(SourceBaseProperties(id = 1, version = 2, collectorId = 3, name = "extended", category = Some("category"), description = Some("description"), hostName = Some("hostName"), timestampParsing = true, timestampFormat = Some("yyyy-MM-dd HH:mm:ss"), timestampFormats = List(TimestampFormat("yyyy-MM-dd HH:mm:ss", None)), multiLineProcessing = true, multiLineBoundaryRegex = Some("boundary"), forceTimeZone = false, timeZone = Some(Collector.DefaultTimeZone), contentType = Some(ContentType("MySQL")), thirdPartyRef = Some(ThirdPartyRef(resources = List(ThirdPartyLocator(CollectionServiceType.GoogleAppsAuditPushNotification, GoogleAppsAuditPath("drive"), OAuthAuthentication(code = Some("theCode"), refreshToken = Some("theRefreshToken"), accessToken = Some("theAccessToken"), expiration = Some(1001L)))))), filters = List(IncludeFilter("filter1", ".*include.*"), ExcludeFilter("filter2", ".*exclude.*"), HashFilter("filter4", "(hash)"), MaskFilter("filter3", "(mask)", "masked"), ForwardFilter("filter5", ".*(forward).*", 1L)), cutoffTimestamp = 1381693431000L), 4, aRequiredString = "string", anOption = Some(5), aMethodMappedField = "method", internalString = "internal")

  /**
   * Close to FullTestSource, but the ids and name come from the caller. It adds metadata, a fields
   * map and parameters on the forward filter, uses the Graphite content type, and sets no
   * thirdPartyRef.
   */
  def getDefault(collectorId: CollectorId, sourceId: SourceId, name: String) = {
    TestSource(
      base = SourceBaseProperties(
        id = sourceId,
        version = 2L,
        metadata = Some(Metadata(10000L, 10L, 20000L, 10L)),
        collectorId = collectorId,
        name = name,
        category = Some("category"),
        description = Some("description"),
        hostName = Some("hostName"),
        timestampParsing = true,
        timestampFormat = Some("yyyy-MM-dd HH:mm:ss"),
        timestampFormats = List(TimestampFormat("yyyy-MM-dd HH:mm:ss", None)),
        multiLineProcessing = true,
        multiLineBoundaryRegex = Some("boundary"),
        forceTimeZone = false,
        timeZone = Some(Collector.DefaultTimeZone),
        filters = List(IncludeFilter("filter1", ".*include.*"), ExcludeFilter("filter2", ".*exclude.*"), HashFilter("filter4", "(hash)"), MaskFilter("filter3", "(mask)", "masked"), ForwardFilter(name = "filter5", regexp = ".*(forward).*", sinkId = 1L, parameters = Some(Map("key" -> "value")))),
        cutoffTimestamp = 1381693431000L,
        contentType = Some(ContentType("Graphite")),
        fields = Map("a" -> "1", "b" -> "2")
      ),
      anOptionalInt = 4,
      aRequiredString = "string",
      anOption = Some(5),
      aMethodMappedField = "method",
      internalString = "internal"
    )
  }

  /**
   * Delegates with collector 3, source 1 and name "name". A bare getDefault() resolves here rather
   * than to the Class overload, because Scala prefers an alternative that applies without default
   * arguments; it therefore returns a TestSource, not the Class-based default.
   */
  def getDefault(): TestSource = getDefault(3L, 1L, "name")

  /**
   * Compares classes with ==, so only the exact class matches; a subclass of a listed source falls
   * through to the IllegalArgumentException. For example, classOf[SyslogSource] gives a UDP source
   * on port 80, and classOf[TestSource] gives the same object as passing no argument.
   */
  def getDefault(clazz: Class[_ <: Source] = classOf[TestSource]): Source = {
    // Every base field other than these four keeps the SourceBaseProperties default.
    val base = SourceBaseProperties(id = 1L, version = 2L, collectorId = 3L, name = "SourceName")
    // Used only by the AlertSource branch, which needs timestamp parsing turned off and both
    // timestamp format fields emptied.
    val baseNoTimestampParsing = base.copy(timestampParsing = false, timestampFormat = None, timestampFormats = List.empty)
    // Positional arguments fill anOptionalInt through aMethodMappedField, so internalString stays
    // "".
    if (clazz == classOf[TestSource]) TestSource(base, 4, "string", Some(5), "method")
    else if (clazz == classOf[HttpSource]) HttpSource(base = base.copy(multiLineProcessing = false, thirdPartyRef = Some(ThirdPartyRef(resources = List(ThirdPartyLocator(CollectionServiceType.GoogleAppsAuditPushNotification, GoogleAppsAuditPath("drive"), OAuthAuthentication(code = Some("theCode"), refreshToken = Some("theRefreshToken"), accessToken = Some("theAccessToken"), expiration = Some(1001L))))))), credentialKey = "AJZHASHDSHKZHAS", messagePerRequest = true)
    else if (clazz == classOf[PollingSource]) {
      // The polling example swaps in an Azure blob locator with key and secret authentication,
      // keeping the rest of base.
      val baseSourceWithAzureThirdPartyRef = base.copy(thirdPartyRef = Some(ThirdPartyRef(resources = List(ThirdPartyLocator(CollectionServiceType.AzureBlobStore, AzureBlobPathExpression("bucketName", "prefix", "pathExpression"), AzureAuthentication("key", "secret"))))))
      PollingSource(baseSourceWithAzureThirdPartyRef, credentialKey = Some("AJZHASHDSHKZHAS"))
    }
    else if (clazz == classOf[S3BucketSource]) S3BucketSource(base, "my_key_id", "my_secret_key", "my_bucket", "/my/path/*")
    else if (clazz == classOf[LocalFileSource]) LocalFileSource(base, "/a/path/expression", List("/first/element", "/second/element"), List("/first/element", "/second/element"), maxThreads = 15)
    else if (clazz == classOf[RemoteFileSource]) RemoteFileSource(base, "/a/remote/path", Set("hostA", "hostB"), Port(8080), RemoteFileAuthentication.Password, "username", Some("password"))
    else if (clazz == classOf[RemoteFileSourceV2]) RemoteFileSourceV2(base, "/a/remote/path/*", List("/first/element", "/second/element"), Set("hostA", "hostB"), Port(8080), RemoteFileAuthentication.Password, "username", Some("password"), denylist = List("/first/element", "/second/element"))
    else if (clazz == classOf[LocalWindowsActiveDirectoryLogSource]) LocalWindowsActiveDirectoryLogSource(base, Some(1.daysAsMs), Some("filter"), Some("additional_attr"), Some("exclude_attr"), Some("suffix"))
    else if (clazz == classOf[LocalWindowsEventLogSource]) LocalWindowsEventLogSource(base.copy(hostName = None), Set("Application", "System"), Some(false), Some(SidStyle.SID), Some(EventFormat.Json), Some(EventMessage.FullMessage), List("1", "2", "3"), List("100", "200"))
    else if (clazz == classOf[RemoteWindowsEventLogSource]) RemoteWindowsEventLogSource(base, "A-domain.com", Set("hostA", "hostB"), "my_remote_user", "my_password", Set("Security"), Some(true), Some(SidStyle.SID), Some(EventFormat.Json), Some(EventMessage.FullMessage), List("1", "2", "3"), List("100", "200"), isDomainControllerMode = Some(false))
    else if(clazz == classOf[RemoteWindowsPerfMonSource]) RemoteWindowsPerfMonSource(base, "A-domain.com", Set("hostA"), "my_remote_user", "my_remote_password", wmiQueries = List(WMIQuery("name1", "query1"), WMIQuery("name2", "query2")))
    else if(clazz == classOf[LocalWindowsPerfMonSource]) LocalWindowsPerfMonSource(base.copy(hostName = None), wmiQueries = List(WMIQuery("name1", "query1"), WMIQuery("name2", "query2")))
    else if (clazz == classOf[SyslogSource]) SyslogSource(base, fields.NetworkProtocol.Udp, Port(80))
    else if (clazz == classOf[AlertSource]) AlertSource(baseNoTimestampParsing, List("command1", "command2"), Some(new File("/script/file")), Some(new File("/my/directory")), Some(5.secondsAsMs))
    else if (clazz == classOf[ScriptSource]) ScriptSource(base, List("one", "two", "three"), "0 0 0/24 1/1 * ? *", Some(new File("/my/script/file")), Some("script"), Some(new File("/my/working/dir")), Some("sh"), Some(3.secondsAsMs))
    else if (clazz == classOf[SystemStatsSource]) SystemStatsSource(base, 15.secondsAsMs, List("CPU_User", "CPU_Sys"), List(ProcessMetrics(ProcessMatcher(pid = Some(1L), name = Some("java")), List("cpu_percent", "file_descriptors")), ProcessMetrics(ProcessMatcher(name = Some("bitcoin"), binPath = Some("/usr/bin/bitcoin")), List("cpu_percent"))))
    else if (clazz == classOf[DockerLogSource]) DockerLogSource(base, "unix:///var/run/docker.sock", List("my-container"), false, Some(new File("my/cert/path")), true)
    else if (clazz == classOf[GraphiteSource]) GraphiteSource(base.copy(contentType = Some(ContentType("Graphite"))), protocol = NetworkProtocol.Udp, port = Port(80))
    else if (clazz == classOf[StreamingMetricsSource]) StreamingMetricsSource(base.copy(contentType = Some(ContentType("Carbon2"))), protocol = NetworkProtocol.Udp, port = Port(80))
    else if (clazz == classOf[DockerStatsSource]) DockerStatsSource(base, "unix:///var/run/docker.sock", List("my-container"), false, Some(new File("my/cert/path")), Some(1234L), List(SelectedMetric("CPU", "cpu_usage.total_usage"), SelectedMetric("Memory", "limit")))
    else if (clazz == classOf[CloudsyslogSource]) CloudsyslogSource(base, credentialKey = "AJZHASHDSHKZHAS")
    else if (clazz == classOf[UniversalSource]) UniversalSource(base, credentialKey = "AJZHASHDSHKZHAS", schemaRef = SourceSchemaRef("Demo", "1.0.0"), config = """{"message":"test","intervalSec":1,"includeTimestamp":false}""")
    else throw new IllegalArgumentException("Please define an example for canonical class " + clazz)
  }

  /**
   * Same base as BasicTestSource plus one Google Cloud Logs locator with NoPathExpression and
   * NoAuthentication.
   */
  def getSourceWithDefaultThirdPartyRef() = {
    val base = SourceBaseProperties(id = 1, version = 2, collectorId = 3, name = "basic",
      timestampParsing = false, timestampFormat = None, timestampFormats = List.empty, multiLineProcessing = false,
      multiLineBoundaryRegex = None, forceTimeZone = false, timeZone = None, filters = List.empty, cutoffTimestamp = 0L,
      thirdPartyRef = Some(ThirdPartyRef(resources = List(ThirdPartyLocator(CollectionServiceType.GoogleCloudLogs, NoPathExpression(), NoAuthentication())))))
    TestSource(base = base, aRequiredString = "string", anOption = Some(5))
  }

  /**
   * The locator's auth is TestThirdPartyAuth with its default password "pass" and default name
   * list.
   */
  def getSourceWithPasswordFields() = {
    val base = SourceBaseProperties(id = 1, version = 2, collectorId = 3, name = "basic",
      timestampParsing = false, timestampFormat = None, timestampFormats = List.empty, multiLineProcessing = false,
      multiLineBoundaryRegex = None, forceTimeZone = false, timeZone = None, filters = List.empty, cutoffTimestamp = 0L,
      thirdPartyRef = Some(ThirdPartyRef(resources = List(ThirdPartyLocator(CollectionServiceType.GoogleAppsAuditPushNotification, GoogleAppsAuditPath("drive"), TestThirdPartyAuth())))))
    TestSource(base = base, aRequiredString = "string", anOption = Some(5))
  }

  /**
   * Differs from getSourceWithPasswordFields only in the password value "********". The name list,
   * which has no Password tag, is the same in both and still holds "pass".
   */
  def getSourceWithMaskedPasswordFields() = {
    val base = SourceBaseProperties(id = 1, version = 2, collectorId = 3, name = "basic",
      timestampParsing = false, timestampFormat = None, timestampFormats = List.empty, multiLineProcessing = false,
      multiLineBoundaryRegex = None, forceTimeZone = false, timeZone = None, filters = List.empty, cutoffTimestamp = 0L,
      thirdPartyRef = Some(ThirdPartyRef(resources = List(ThirdPartyLocator(CollectionServiceType.GoogleAppsAuditPushNotification, GoogleAppsAuditPath("drive"), TestThirdPartyAuth("********")))))) // sensitive data is masked
    TestSource(base = base, aRequiredString = "string", anOption = Some(5))
  }

  /**
   * S3 locator for bucket "bucketName" with path pattern "*", an SNS ARN entry and no region. The
   * builders below start from this result.
   */
  def getPollingSourceWithArnInThirdPartyRef: Source = {
    val base = SourceBaseProperties(name = "SourceName", id = 1L, version = 2L,
    metadata = Some(Metadata(10000L, 10L, 20000L, 10L)), collectorId = 3L,
    thirdPartyRef = Some(ThirdPartyRef(resources = List(
      ThirdPartyLocator(CollectionServiceType.AwsS3Bucket,
        S3BucketPathExpression("bucketName", "*",
          snsTopicOrSubscriptionArn = Some(SnsTopicOrSubscriptionArn(true, "ARN"))),
        S3BucketAuthentication("key", "secret", region = None))))))
    PollingSource(base = base, credentialKey = Some("AJZHASHDSHKZHAS"))
  }

  /**
   * Rebuilds the single locator's path with useVersionedApi = Some(true) and repeats the bucket,
   * pattern and ARN, because copying path replaces the whole S3BucketPathExpression.
   */
  def getPollingSourceWithBucketVersionedInThirdPartyRef: Source = {
    // The cast holds because getPollingSourceWithArnInThirdPartyRef always builds a PollingSource.
    val pollingSource = getPollingSourceWithArnInThirdPartyRef.asInstanceOf[PollingSource]
    // thirdPartyRef.get and resources.head depend on the base source holding exactly one locator;
    // an empty ref or resource list would throw here.
    val bucketVersionedThirdPartyLocator = pollingSource.base.thirdPartyRef.get.resources.head.copy(
      path = S3BucketPathExpression("bucketName", "*",
        snsTopicOrSubscriptionArn = Some(SnsTopicOrSubscriptionArn(true, "ARN")),
        useVersionedApi = Some(true)))
    val bucketVersionedThirdPartyRef = ThirdPartyRef(List(bucketVersionedThirdPartyLocator))
    pollingSource.copy(base = pollingSource.base.copy(thirdPartyRef = Some(bucketVersionedThirdPartyRef)))
  }

  /**
   * Keeps the path and authentication of the ARN source and changes only the locator's service
   * type to the archive bucket type.
   */
  def getArchiveSource: Source = {
    val pollingSource = getPollingSourceWithArnInThirdPartyRef.asInstanceOf[PollingSource]
    val archiveThirdPartyLocator = pollingSource.base.thirdPartyRef.get.resources.head.copy(
      serviceType = CollectionServiceType.AwsS3ArchiveBucket)
    val archiveThirdPartyRef = ThirdPartyRef(List(archiveThirdPartyLocator))
    pollingSource.copy(base = pollingSource.base.copy(thirdPartyRef = Some(archiveThirdPartyRef)))
  }
}

/**
 * The name list deliberately holds duplicates ("a" three times) and repeats the password string
 * "pass".
 */
case class TestThirdPartyAuth(@(Password @field) password: String = "pass", name: List[String] = List("pass", "hello", "world", "a", "a", "a")) extends ThirdPartyAuth {
  /**
   * copy() with no arguments returns an equal instance that shares the same immutable name list.
   */
  def deepCopy(): TestThirdPartyAuth = copy()
}
