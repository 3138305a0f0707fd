/*
 * Defines the abstract source type, Blade. Each blade owns its inputs through a
 * BladeInputsHandler, builds the message pipeline those inputs feed, turns configuration into
 * filter, mask and forwarding rules, and reports usage counters. The companion object keeps
 * registries that map numeric or string source types, optionally paired with a service type, to
 * Blade subclasses, and creates instances by reflection. Blade.apply builds the blade, assigns its
 * id and name, and wires its pipeline before anything can start it, because setMessagePipeline
 * refuses to run while the blade is running. After that, configure or localConfigure parses
 * settings, builds rules, hands the inputs to the handler and may restart the blade.
 * UsageStatistics collects counters from input events and resets them each time they are read.
 */
package com.quavenor.collector.blade

import java.util.Date
import java.util.concurrent.ScheduledExecutorService

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ObjectNode
import com.quavenor.collector.CollectorBaseProperties
import com.quavenor.collector.blade.forwarding.{DevNullSinkPipeline, ForwardingRule, ForwardingRuleProcessing, SinkPipeline, SinkPipelineDirectory}
import com.quavenor.collector.canonical.json.{JsonSourceSerializer, ThirdPartyRefSerializer}
import com.quavenor.collector.canonical.thirdparty.{CollectionServiceType, ThirdPartyRef}
import com.quavenor.collector.canonical.{BladeType, ContentType, ForwardFilter, HashAlgorithmEnum, Source}
import com.quavenor.collector.health.tracker.model.InstalledCollectorTrackerIdentity
import com.quavenor.collector.input._
import com.quavenor.collector.util.{JsonHelper, ListPropsHelper}
import com.quavenor.interchange.collector.v1.{BladeIdWithHeartbeatStatus, CollectorMetadata}
import com.quavenor.interchange.collector.SourceType
import com.quavenor.interchange.types.SourceId
import com.quavenor.util.pipeline.{Pipeline, Processor}
import org.json4s.{DefaultFormats, Formats, NoTypeHints, jvalue2extractable}
import org.json4s.native.{JsonMethods, Serialization}
import com.quavenor.util.log.Logging

import scala.collection.immutable.TreeMap
import scala.collection.concurrent.TrieMap
import scala.collection.mutable.ListBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object Blade extends Logging {

  /**
   * The same four keys are read by configure and localConfigure and written by toConfiguration, so
   * rule lists survive a save and reload.
   */
  private val IncludeRulesKey = "filter.includes"
  private val ExcludeRulesKey = "filter.excludes"
  private val MaskRulesKey = "filter.masks"
  private val ForwardRulesKey = "filter.forwardsV2"

  /**
   * Keyed by (numeric source type id, service type name). An empty string in the second slot means
   * no service type, and that entry serves as the fallback.
   */
  private val typeToClass = TrieMap[(Int, String), Class[_ <: Blade]]()
  /**
   * Consulted only by the JsonNode overload of apply, to rename an old type string before lookup.
   */
  private val legacyTypeMap = TrieMap[String, String]()
  private val bladeTypeMap = TrieMap[(String, String), Class[_ <: Blade]]()
  /**
   * Keyed by class, so if one class is registered under several string keys, only the last
   * registration is kept here and returned by getBladeSourceType.
   */
  private val reverseBladeTypeMap = TrieMap[Class[_ <: Blade], (String, String)]()

  /**
   * Writes all three registries at once, and a later registration with the same key replaces the
   * earlier class. Each key is (type, service type or "").
   */
  def registerMapping(typeIdKey: (Int, String),
                      typeStringKey: (String, String),
                      bladeClass: Class[_ <: Blade]) {
    typeToClass(typeIdKey) = bladeClass
    bladeTypeMap(typeStringKey) = bladeClass
    reverseBladeTypeMap(bladeClass) = typeStringKey
  }

  /**
   * Example: a source type with id 7 and service type Some(s) is stored under (7, s.toString) and
   * under (sourceType.toString, s.toString). With None, the second slot is "".
   */
  def registerMapping(sourceType: SourceType.SourceType, bladeClass: Class[_ <: Blade], serviceTypeOpt: Option[CollectionServiceType.CollectionServiceType] = None) {
    val typeIdKey = toKey(sourceType.id, serviceTypeOpt)
    val typeStringKey = toKey(sourceType.toString, serviceTypeOpt)

    registerMapping(typeIdKey, typeStringKey, bladeClass)
  }

  def registerMapping(typeId: Int, typeString: String, bladeClass: Class[_ <: Blade]) {
    registerMapping((typeId, ""), (typeString, ""), bladeClass)
  }

  def registerLegacyMapping(oldType: String, newType: String) {
    legacyTypeMap(oldType) = newType
  }

  def registerLegacyMapping(oldType: String, newType: SourceType.SourceType) {
    registerLegacyMapping(oldType, newType.toString)
  }

  /**
   * Uses Map.apply, so a class that was never registered throws NoSuchElementException;
   * toConfiguration depends on this lookup.
   */
  def getBladeSourceType(bladeClass: Class[_ <: Blade]): String = reverseBladeTypeMap(bladeClass)._1

  /**
   * Clears only the three type registries; aliases added through registerLegacyMapping stay in
   * place.
   */
  def clearMapping() {
    typeToClass.clear()
    bladeTypeMap.clear()
    reverseBladeTypeMap.clear()
  }

  private def toKey(typeId: Int, serviceTypeOpt: Option[CollectionServiceType.CollectionServiceType]): (Int, String) = {
    serviceTypeOpt match {
      case Some(serviceType) => (typeId, serviceType.toString)
      case None => (typeId, "")
    }
  }

  private def toKey(sourceType: String, serviceTypeOpt: Option[CollectionServiceType.CollectionServiceType]): (String, String) = {
    serviceTypeOpt match {
      case Some(serviceType) => (sourceType, serviceType.toString)
      case None => (sourceType, "")
    }
  }

  /**
   * f is evaluated once, by the match. The chosen class must declare a constructor that takes a
   * single BladeContext. If nothing is found, an Int that is a known SourceType id gets a message
   * naming the enum value, and every other value, including any String, gets the generic message.
   */
  private def createBlade(context: BladeContext, bladeType: Any)(f: => Option[Class[_ <: Blade]]): Blade = {
    f match {
      case Some(bladeClass) =>
        bladeClass.getDeclaredConstructor(classOf[BladeContext]).newInstance(context)
      case _ =>
        bladeType match {
          case bladeType: Int if SourceType.values.map(_.id).contains(bladeType) =>
            throw new IllegalArgumentException(s"Unregistered blade type '${SourceType(bladeType)}'. " +
              "This could be due to this source not being supported on this platform.")
          case _ =>
            throw new IllegalArgumentException(s"Unregistered blade type '$bladeType'")
        }
    }
  }

  /**
   * Lookup tries the exact (type, service type) key first, then the same type with no service
   * type. For example, ("x", Some(s)) tries ("x", s.toString) and then ("x", ""). Any type that is
   * neither a String nor an Int is rejected. Null pipelines are only logged, not refused. The cast
   * to T is unchecked at runtime because of erasure, so a wrong T fails later at the caller.
   */
  def apply[T <: Blade](context: BladeContext,
            bladeType: Any,
            serviceTypeOpt: Option[CollectionServiceType.CollectionServiceType],
            id: Long,
            name: String,
            logCollectorPipeline: Pipeline[MessageGroup] = null,
            metricsCollectorPipeline: Pipeline[MessageGroup] = null,
            tracePipeline: Pipeline[MessageGroup] = null): T = {

    val blade = bladeType match {
      case s: String =>
        createBlade(context, bladeType) {
          bladeTypeMap.get(toKey(s, serviceTypeOpt)).orElse(bladeTypeMap.get(toKey(s, None)))
        }

      case i: Int =>
        createBlade(context, bladeType) {
          typeToClass.get(toKey(i, serviceTypeOpt)).orElse(typeToClass.get(toKey(i, None)))
        }

      case _ => throw new IllegalArgumentException(s"Unknown blade type '$bladeType'")
    }

    debug(s"Blade ${new SourceId(id)} has serviceType ${serviceTypeOpt.getOrElse("n/a")}, bladeType $bladeType, " +
      s"isMetrics ${blade.bladeType == BladeType.METRIC}, mapped to blade class ${blade.getClass.getSimpleName}")

    // id and name are set after the constructor has run. The handler reads the id through the
    // closure installed in updateInputsHandler, so it sees this value rather than the default -1.
    blade.id = id
    blade.name = name
    if (logCollectorPipeline == null) {
      error("Log collector pipeline was null")
    }

    if (metricsCollectorPipeline == null) {
      error("Metrics collector pipeline was null")
    }

    // Both pipelines are kept whatever the blade type, so subclasses can reach either one.
    blade._logPipeline = logCollectorPipeline
    blade._metricsPipeline = metricsCollectorPipeline
    // Selects the pipeline by the subclass's bladeType. TRACE blades get tracePipeline, which
    // defaults to null when the caller omits it. Every other type gets the log pipeline.
    if (blade.bladeType == BladeType.METRIC) {
      blade.setMessagePipeline(metricsCollectorPipeline)
    } else if (blade.bladeType == BladeType.TRACE) {
      blade.setMessagePipeline(tracePipeline)
    } else {
      blade.setMessagePipeline(logCollectorPipeline)
    }

    blade.asInstanceOf[T]
  }

  /**
   * Reads blade.type, blade.id and blade.name from the node; a missing field yields a null node
   * from Jackson, and calling a value method on it throws. The service type is always None here,
   * so only the plain-type registry entries can match.
   */
  def apply[T <: Blade](context: BladeContext,
            bladeObject: JsonNode,
            logCollectorPipeline: Pipeline[MessageGroup],
            metricsCollectorPipeline: Pipeline[MessageGroup],
            tracePipeline: Pipeline[MessageGroup]): Blade = {

    var bladeType = bladeObject.get("blade.type").textValue()
    // Applies a single alias step, so a chain A to B to C resolves only to B.
    legacyTypeMap.get(bladeType).foreach(bladeType = _)

    apply[Blade](context,
      bladeType,
      None,
      bladeObject.get("blade.id").longValue(),
      bladeObject.get("blade.name").textValue(),
      logCollectorPipeline,
      metricsCollectorPipeline,
      tracePipeline)
  }

}

/**
 * The self alias blade lets BladeMessageProcessor and the nested forwarding rule refer to this
 * instance. The constructor defaults id to -1 and name to empty until Blade.apply sets them.
 */
abstract class Blade(val context: BladeContext,
                     var inputsHandler: BladeInputsHandler,
                     var id: Long = -1,
                     var name: String = "") extends Logging with RegexFilterRules with UsageStatistics { blade =>

  /**
    * Update health status
    *
    * @param identifier health identifier
    * @param isHealthy the current health status of the identifier
    */
  def updateHealthStatusForIdentifier(identifier: InstalledCollectorTrackerIdentity, isHealthy: Boolean): Unit =
    // Health is registered under both the blade id and its name, so both should be assigned before
    // this is called.
    context.localBladeHealthStatusManager.registerHealthStatus(id, name, identifier, isHealthy)

  /**
   * T is the element type of this blade's inputs. parse, localParse and configureNewInput produce
   * or accept Input[T], and filterable supplies the matching Filterable instance.
   */
  type T

  implicit def filterable: Filterable[T]

  // Runs during construction, before the fields declared below it are initialised. It touches only
  // inputsHandler, id and context, and skips the work when the handler is null.
  updateInputsHandler()

  /**
   * These defaults matter on a running blade because configure compares them against incoming
   * values. configure reads missing boolean keys as "false", so a running blade still at the
   * default true restarts on its first configure call that omits the key.
   */
  var multilineProcessingEnabled: Boolean = true
  var decodingCharsetName: String = ""

  var useAutolineMatching: Boolean = true
  var manualPrefixRegexp: String = ""
  var trainingSetSize: Int = 1000

  var includeRules: List[String] = List()
  var excludeRules: List[String] = List()
  var maskRules: List[String] = List()
  var forwardRules: List[String] = List()
  /**
   * Zero means unset; toConfiguration leaves the key out in that case.
   */
  var ignoreOlderThanStartTime: Long = 0L
  var thirdPartyRef: Option[ThirdPartyRef] = None
  var contentType: Option[ContentType] = None
  /**
   * Stays null until setMessagePipeline runs, and getUsageStats reports zeros while it is null.
   */
  var sizingProcessor: MessageSizeProcessor = _
  var hashAlgorithmOpt: Option[HashAlgorithmEnum.HashAlgorithm] = None

  /**
   * Subclasses override these hooks. bladeType decides which pipeline Blade.apply attaches and
   * whether the handler is flagged as metrics.
   */
  def bladeType: BladeType.Value = BladeType.LOG

  def includeExcludeFilterOptimized: Boolean = false

  def maxExcludeFilterReorderingCount: Int = 0

  val stopPriority: Int = 0

  private val mapper = new ObjectMapper

  /**
   * Rebuilt from scratch on every call to setMessagePipeline.
   */
  var _pipeline: Pipeline[MessageGroup] = _
  protected var _logPipeline: Pipeline[MessageGroup] = _
  protected var _metricsPipeline: Pipeline[MessageGroup] = _

  /**
   * Both properties are read once, when the blade is constructed, so later changes to them do not
   * affect an existing blade.
   */
  val isCategoryDebuggingEnabled = CollectorBaseProperties.useDebugLogMessageConverter.get

  val forceLocalSourceCategory = CollectorBaseProperties.useLocalSourceCategory.get

  /**
   * Subclasses return a pipeline to run between the sizing processor and the collector pipeline.
   * Its lastProcessor is connected to the collector pipeline.
   */
  def getBudgetPipeline(): Option[PipelineAndLastProcessor[MessageGroup, MessageGroup]] = None

  /**
   * Builds BladeMessageProcessor then MessageSizeProcessor, then the optional budget pipeline,
   * then the collector pipeline. Each call creates a new sizing processor, so post-filter byte
   * statistics held by the previous one are dropped. inputsHandler must be non-null here, because
   * it is given the new pipeline and the metrics flag.
   */
  def setMessagePipeline(collectorPipeline: Pipeline[MessageGroup]) = {
    if (this.running) {
      throw new IllegalStateException("Cannot change pipeline while the blade is running")
    }
    val bladeMessageProcessor = new BladeMessageProcessor(blade)
    this.sizingProcessor = new MessageSizeProcessor
    this._pipeline = new Pipeline()
    this._pipeline.connect(bladeMessageProcessor, this.sizingProcessor)

    getBudgetPipeline() match {
      case Some(PipelineAndLastProcessor(pipeline, lastProcessor)) =>
        pipeline.connect(lastProcessor, collectorPipeline)
        this._pipeline.connect(this.sizingProcessor, pipeline)
      case _ =>
        this._pipeline.connect(this.sizingProcessor, collectorPipeline)
    }

    this.inputsHandler.bladePipeline = this._pipeline
    this.inputsHandler.isMetrics = blade.bladeType == BladeType.METRIC
  }

  /**
   * context may be null, in which case no sink directory is available.
   */
  protected def sinkDirectoryOpt: Option[SinkPipelineDirectory[MessageForForwarderWithPosition]] = {
    Option(context).flatMap(_.sinkDirectoryOpt)
  }

  /**
   * compareAndSet in start and stop ensures that only one caller performs each transition.
   * Repeated start or stop calls do nothing.
   */
  val _running: AtomicBoolean = new AtomicBoolean(false)

  def running: Boolean = _running.get

  /**
   * Holds the locally configured host and category. configure and localConfigure fill it, and
   * overrideSourceMetadata copies it onto metadata supplied from elsewhere.
   */
  val sourceMetadata = new CollectorMetadata()
  var fields = Map[String, String]()

  def idWithName = s"${new SourceId(id)}:'$name'"

  def start {
    if (_running.compareAndSet(false, true)) {
      info("Starting blade: " + idWithName)
      inputsHandler.start
      info("Blade is running: " + idWithName)
    }
  }

  /**
   * The wait time goes to the handler unchanged; configure passes -1 when it restarts the blade.
   */
  def stop(timeToWaitForThreadStop: Int) {
    if (_running.compareAndSet(true, false)) {
      info("Stopping blade: " + idWithName)
      inputsHandler.stop(timeToWaitForThreadStop)
      info("Blade is down: " + idWithName)
    }
  }

  def getHeartbeat(): BladeIdWithHeartbeatStatus = {
    val bladeBeat = new BladeIdWithHeartbeatStatus
    bladeBeat.setId(id)
    // Reports only running or down, derived from the running flag.
    bladeBeat.setStatus(status.toString)
    bladeBeat.setHeartbeat(System.currentTimeMillis())
    debug(s"Blade heartbeat collected for blade $idWithName at ${new Date(bladeBeat.getHeartbeat)}")
    bladeBeat
  }

  protected def prepareMetadataRefresh(host: String, category: String) = {
    // A value is flagged when it contains both "{{" and "}}" anywhere, in any order. For example,
    // "app-{{host}}" gives true and "plain" gives false.
    val hostFlag = host != null && host.toString.contains("{{") && host.toString.contains("}}")
    val categoryFlag = category != null && category.toString.contains("{{") && category.toString.contains("}}")
    MetadataRefresh(hostFlag, categoryFlag)
  }

  /**
    * overriding source metadata with values set locally instead of using backend configuration
    */
  def overrideSourceMetadata(inputMetadata: CollectorMetadata): MetadataRefresh = {
    val host = Option(sourceMetadata.getHost).getOrElse("")
    val category = Option(sourceMetadata.getCategory).getOrElse("")

    // overriding source host and category with local values instead of values from backend config
    if (!host.equals("")) {
      inputMetadata.setHost(host)
    }

    if (!category.equals("")) {
      inputMetadata.setCategory(category)
    }
    if (isCategoryDebuggingEnabled){
      info(s"overrideSourceMetadata sourceMetadata=${sourceMetadata} sourceMetadataCategory=${sourceMetadata.getCategory} category=${category} inputMetadata=${inputMetadata}")
    }
    prepareMetadataRefresh(host.toString, category.toString)
  }

  /**
    * Subclasses can implement this method to denote whether the blade should be restarted
    * when new configuration is received.
    */
  protected def needsSourceRestart(newConf: Map[String, String]) = false

  /**
   * Returns true only when a restart-relevant setting changed while the blade was running, in
   * which case it has already been stopped and started again. Parsing failures for fields, the
   * hash algorithm, the booleans or ignoreOlderThanStartTime propagate out before any input is
   * touched.
   */
  def configure(configuration: Map[String, String]): Boolean = {

    implicit val formats: Formats = DefaultFormats //for json parse
    val fieldsJsonStr = configuration.getOrElse("fields", "{}")
    // The "fields" value must be a JSON object that extracts to a map of strings. A missing key
    // becomes an empty map.
    fields = JsonMethods.parse(fieldsJsonStr).extract[Map[String, String]]

    // A missing host or category becomes "", which overrideSourceMetadata treats as not set
    // locally.
    sourceMetadata.setHost(configuration.getOrElse("sourceHostName", ""))
    sourceMetadata.setCategory(configuration.getOrElse("sourceCategory", ""))
    if (isCategoryDebuggingEnabled){
      info(s"Blade sourceMetadata=${sourceMetadata}")
    }
    includeRules = ListPropsHelper.getListProps(configuration, Blade.IncludeRulesKey)
    excludeRules = ListPropsHelper.getListProps(configuration, Blade.ExcludeRulesKey)
    maskRules = ListPropsHelper.getListProps(configuration, Blade.MaskRulesKey)
    forwardRules = ListPropsHelper.getListProps(configuration, Blade.ForwardRulesKey)

    // Assigned only when the key is present, so removing the key keeps the previous algorithm.
    // Enumeration.withName throws for an unknown name.
    configuration.get(JsonSourceSerializer.HashAlgorithmPropertyName).foreach(
      algorithm => hashAlgorithmOpt = Some(HashAlgorithmEnum.withName(algorithm))
    )

    // toBoolean accepts only "true" or "false" in any letter case and throws otherwise; toLong
    // throws on a non-numeric value.
    val multilineProcessingEnabledFromConf = configuration.get("multilineProcessingEnabled").getOrElse("false").toBoolean
    val useAutolineMatchingFromConf = configuration.get("useAutolineMatching").getOrElse("false").toBoolean
    ignoreOlderThanStartTime = configuration.get("ignoreOlderThanStartTime").getOrElse("0").toLong
    val manualPrefixRegexpFromConf = configuration.get("manualPrefixRegexp").getOrElse("")

    val decodingCharsetNameFromConf = configuration.getOrElse("encoding", Source.DefaultCharsetName)

    // Reassigned on every call. An absent key or a parse failure, which is logged as a warning,
    // leaves it as None.
    thirdPartyRef = configuration.get(JsonSourceSerializer.ThirdPartyTypeFieldName).flatMap { thirdPartyRefString =>
      try {
        Option(ThirdPartyRefSerializer.deserializeThirdPartyRef(JsonMethods.parse(thirdPartyRefString)))
      } catch {
        case e: Exception =>
          warn(e, "Exception while parsing configuration")
          None
      }
    }

    contentType = BladeManager.toServiceType(configuration).flatMap { serviceType =>
      Option(new ContentType(serviceType.toString))
    }

    // Computed before the fields are overwritten, so it compares the old values with the new ones.
    // For example, a blade whose encoding changes from UTF-8 to ISO-8859-1 needs a restart.
    val bladeRestartNeeded = (multilineProcessingEnabled != multilineProcessingEnabledFromConf ||
      useAutolineMatching != useAutolineMatchingFromConf ||
      manualPrefixRegexp != manualPrefixRegexpFromConf ||
      decodingCharsetName != decodingCharsetNameFromConf ||
      needsSourceRestart(configuration))

    multilineProcessingEnabled = multilineProcessingEnabledFromConf
    useAutolineMatching = useAutolineMatchingFromConf
    manualPrefixRegexp = manualPrefixRegexpFromConf
    decodingCharsetName = decodingCharsetNameFromConf

    val inputs = parse(configuration)

    // Rules are attached to the new inputs before the handler receives them, so inputs never run
    // without the current rules.
    configureFilterRules(inputs, constructFilterRules(includeRules, excludeRules, maskRules, forwardRules, hashAlgorithmOpt))
    inputsHandler.handleInputs(inputs, running)

    if (bladeRestartNeeded && running) {
      info("Multiline setting changed, restart blade....")
      stop(-1)
      start
    }

    bladeRestartNeeded && running
  }

  /**
   * Unlike configure, this never restarts the blade. multilineProcessingEnabled,
   * useAutolineMatching and manualPrefixRegexp must exist in the node, because Jackson returns
   * null for a missing field. The optional keys hashAlgorithm, thirdPartyRef, contentType and
   * ignoreOlderThanStartTime each behave differently when absent.
   */
  def localConfigure(bladeObject: JsonNode) {
    implicit val formats: Formats = DefaultFormats //for json parse
    val fieldsStr = Option(bladeObject.get("fields")).map { _.toString}.getOrElse("{}")
    fields = JsonMethods.parse(fieldsStr).extract[Map[String, String]]

    includeRules = ListPropsHelper.getListPropsFromJson(bladeObject, Blade.IncludeRulesKey)
    excludeRules = ListPropsHelper.getListPropsFromJson(bladeObject, Blade.ExcludeRulesKey)
    maskRules = ListPropsHelper.getListPropsFromJson(bladeObject, Blade.MaskRulesKey)
    forwardRules = ListPropsHelper.getListPropsFromJson(bladeObject, Blade.ForwardRulesKey)
    multilineProcessingEnabled = bladeObject.get("multilineProcessingEnabled").booleanValue()
    decodingCharsetName = Option(bladeObject.get("encoding")).map { _.textValue() }.getOrElse(Source.DefaultCharsetName)
    useAutolineMatching = bladeObject.get("useAutolineMatching").booleanValue()
    manualPrefixRegexp = bladeObject.get("manualPrefixRegexp").textValue()
    if (bladeObject.has("ignoreOlderThanStartTime")) {
      ignoreOlderThanStartTime = bladeObject.get("ignoreOlderThanStartTime").longValue()
    }

    // Unlike configure, an absent hashAlgorithm resets this to None.
    hashAlgorithmOpt = Option(bladeObject.get("hashAlgorithm")).map { _.textValue()}.map(HashAlgorithmEnum.withName)

    // An absent or unparsable reference leaves the previous thirdPartyRef in place; a parse
    // failure is only logged.
    if (bladeObject.get(JsonSourceSerializer.ThirdPartyTypeFieldName) != null) {
      try {
        thirdPartyRef = Some(ThirdPartyRefSerializer.deserializeThirdPartyRef(JsonMethods.parse(bladeObject.get(JsonSourceSerializer.ThirdPartyTypeFieldName).textValue())))
      } catch {
        case e: Exception =>
          error(e, "Unable to deserialize thirdPartyRef")
      }
    }

    if (bladeObject.has("contentType")) {
      contentType = Some(new ContentType(bladeObject.get("contentType").textValue()))
    }

    if (isCategoryDebuggingEnabled){
      info(s"bladeObject=${bladeObject} sourceCategory=${bladeObject.get("blade.sourceCategory")}")
    }
    val inputs = localParse(bladeObject)
    // Host and category are copied once for each parsed input, with the same values each time, so
    // they are set only when at least one input exists. Otherwise they are set only when
    // forceLocalSourceCategory is on.
    inputs.foreach(_ => setSourceMetaDataFromBladeObject(bladeObject.get("blade.sourceHostName"), bladeObject.get("blade.sourceCategory")))
    if (forceLocalSourceCategory && inputs.isEmpty) {
      info(s"forceLocalSourceCategory sourceCategory=${bladeObject.get("blade.sourceCategory")}")
      setSourceMetaDataFromBladeObject(bladeObject.get("blade.sourceHostName"), bladeObject.get("blade.sourceCategory"))
    }

    configureFilterRules(inputs, constructFilterRules(includeRules, excludeRules, maskRules, forwardRules, hashAlgorithmOpt))
    inputsHandler.handleInputs(inputs, running)
  }

  /**
   * A missing node leaves the current value. A non-text node sets null, since Jackson's textValue
   * returns null for such nodes.
   */
  private def setSourceMetaDataFromBladeObject(hostNode: JsonNode, categoryNode: JsonNode) {
    if (hostNode != null) {
      sourceMetadata.setHost(hostNode.textValue())
    }
    if (categoryNode != null) {
      sourceMetadata.setCategory(categoryNode.textValue())
    }
  }

  /**
   * Writes the keys localConfigure reads, so the result can be fed back through it. blade.type
   * comes from the reverse registry and throws for an unregistered class.
   * ignoreOlderThanStartTime, hashAlgorithm, the third-party reference and contentType are written
   * only when set.
   */
  def toConfiguration: scala.collection.mutable.Map[String, Any] = {

    val bladeObject = scala.collection.mutable.Map[String, Any]()
    bladeObject.put("blade.id", id)
    bladeObject.put("blade.name", name)
    bladeObject.put("blade.type", Blade.getBladeSourceType(this.getClass))
    bladeObject.put("blade.sourceHostName", sourceMetadata.getHost)
    bladeObject.put("blade.sourceCategory", sourceMetadata.getCategory)
    bladeObject.put("multilineProcessingEnabled", multilineProcessingEnabled)
    bladeObject.put("useAutolineMatching", useAutolineMatching)
    bladeObject.put("manualPrefixRegexp", manualPrefixRegexp)
    bladeObject.put("encoding", decodingCharsetName)

    ListPropsHelper.storeListPropsInJson(bladeObject, includeRules, Blade.IncludeRulesKey)
    ListPropsHelper.storeListPropsInJson(bladeObject, excludeRules, Blade.ExcludeRulesKey)
    ListPropsHelper.storeListPropsInJson(bladeObject, maskRules, Blade.MaskRulesKey)
    ListPropsHelper.storeListPropsInJson(bladeObject, forwardRules, Blade.ForwardRulesKey)

    bladeObject.put("fields", fields)

    if (ignoreOlderThanStartTime != 0L) {
      bladeObject.put("ignoreOlderThanStartTime", ignoreOlderThanStartTime)
    }

    hashAlgorithmOpt.map(_.toString).foreach(hashAlgorithm => bladeObject.put("hashAlgorithm", hashAlgorithm))

    if (thirdPartyRef.nonEmpty) {
      try {
        // A serialization failure is logged and the key is left out, rather than failing the whole
        // configuration.
        bladeObject.put(JsonSourceSerializer.ThirdPartyTypeFieldName, ThirdPartyRefSerializer.serializeToString(thirdPartyRef.get))
      } catch {
        case e: Exception =>
          error(e, "Unable to serialize thirdPartyRef")
      }
    }

    contentType.foreach { contentType =>
      bladeObject.put("contentType", contentType.contentType)
    }

    bladeObject
  }

  def getScheduledExecutorService: Option[ScheduledExecutorService] = context.scheduledExecutorOption

  def toLocalConfiguration: ObjectNode = JsonHelper.toJsonObject(toConfiguration)

  /**
   * Equality and hashing use only id, so blades of different classes with the same id are equal.
   * So are all blades that still have the default id of -1.
   */
  override def hashCode() = id.hashCode()

  override def equals(obj: Any) = obj match {
    case blade: Blade => blade.id == id
    case _ => false
  }

  override def inputs: Iterable[Input[_]] = inputsHandler.inputs

  def status: BladeStatus.Value = if (running) BladeStatus.Running else BladeStatus.Down

  /**
   * Rule order is one include rule covering every include pattern, then one rule per exclude, per
   * mask and per forwarding rule, in list order. A failure while building a single rule is logged
   * and that rule is skipped. ForwardingRule parsing on the forwarders list happens outside that
   * handling, so a bad forwarding string propagates to the caller.
   */
  def constructFilterRules(includes: List[String],
                           excludes: List[String],
                           masks: List[String],
                           forwarders: List[String] = List.empty,
                           hashAlgorithmOpt: Option[HashAlgorithmEnum.HashAlgorithm] = None): List[ProcessingRule] = {
    val rules = ListBuffer[ProcessingRule]()

    if (includes.nonEmpty) {
      withExceptionHandling {
        debug(s"Appending include rule(s) $includes to source $idWithName")
        rules.append(createIncludeRule(includes))
      }
    }

    excludes.foreach(rule => {
      withExceptionHandling {
        debug(s"Appending exclude rule $rule to source $idWithName")
        rules.append(createExcludeRule(rule))
      }
    })

    masks.foreach(mask => {
      withExceptionHandling {
        debug(s"Appending mask rule $mask to source $idWithName")
        // A mask is "maskString:typeNumber:regex"; only the first two colons split it, so the
        // regex may contain more. Example: "###:1:\d{4}" gives maskEnd 3, typeEnd 5, maskString
        // Some("###"), MaskType(1) and regex "\d{4}". A leading colon gives None as maskString. A
        // string with no colon throws, and that mask is skipped.
        val maskEnd = mask.indexOf(":")
        val typeEnd = mask.indexOf(":", maskEnd + 1)
        val maskString = if (maskEnd == 0) None else Some(mask.substring(0, maskEnd))
        val maskType = MaskType(Integer.valueOf(mask.substring(maskEnd + 1, typeEnd)))

        rules.append(createMaskingRule(mask.substring(typeEnd + 1), maskType, maskString, hashAlgorithmOpt))
      }
    })

    val forwarderRules = forwarders.map { ruleString => ForwardingRule(ruleString) }

    forwarderRules.foreach(forwarder => {
      withExceptionHandling {
        debug(s"Appending filtering rule $forwarder to source $idWithName")

        rules.append(createForwardingRule(forwarder))
      }
    })

    rules.toList
  }

  protected def createIncludeRule(rules: List[String]): IncludeRuleBase = {
    new JavaIncludeRule(rules)
  }

  protected def createExcludeRule(rule: String): ExcludeRuleBase = {
    new JavaExcludeRule(rule)
  }

  protected def createMaskingRule(rule: String, maskType: MaskType.MaskType, maskString: Option[String], hashAlgorithm: Option[HashAlgorithmEnum.HashAlgorithm] = None): MaskingRuleBase = {
    new JavaMaskingRule(rule, maskType, maskString, hashAlgorithm)
  }

  /**
   * Matches the forwarder's regexp as an include rule and mixes in forwarding behaviour. The sink
   * directory is resolved once, when the rule is built, and its absence throws, so
   * constructFilterRules skips that rule.
   */
  protected def createForwardingRule(forwarder: ForwardFilter): IncludeRuleBase = {
    new JavaIncludeRule(List(forwarder.regexp)) with ForwardingRuleProcessing {
      val forwardingRule = forwarder

      private val sinkDirectory = sinkDirectoryOpt.getOrElse(throw new IllegalStateException("Sink directory not correctly initialized into context"))

      // Looked up on every call; falls back to a dev null sink when the sink is unknown
      def pipeline: Pipeline[MessageForForwarderWithPosition] = {
        try {
          // The sink is resolved on every call, so sinks added to or removed from the directory
          // after the rule is built take effect without rebuilding the rule.
          sinkDirectory.pipelineFor(forwarder.sinkId)
        } catch {
          case e: NoSuchElementException => {
            warn(e, s"${forwarder.sinkId} not found. Going to use dev null.")
            new DevNullSinkPipeline
          }
        }
      }

      // Returns false only when the resolved pipeline is a SinkPipeline flagged
      // shouldOnlyForwardToSink; any other pipeline type yields true.
      override def shouldForwardToSumo: Boolean = {
        pipeline match {
          case p: SinkPipeline[_, _] => !p.shouldOnlyForwardToSink
          case _ => true
        }
      }

      override def blade = Blade.this
    }
  }

  /**
   * Catches Exception only, so Errors still propagate out of rule construction.
   */
  private def withExceptionHandling(f: => Unit) {
    try {
      f
    } catch {
      case e: Exception => error(e, "Unable to construct filter rule. Skipping")
    }
  }

  /**
   * Each call builds a fresh set of rules from the current rule lists and applies them to the
   * single new input.
   */
  protected def configureNewInput(input: Input[T]) {
    inputsHandler.addInput(input, true)

    configureFilterRules(Iterable(input), constructFilterRules(includeRules, excludeRules, maskRules, forwardRules, hashAlgorithmOpt))
  }

  /**
   * bladeId is a function rather than a value, so the id assigned later in Blade.apply is what the
   * handler sees. The context itself is passed as the handler's quotaEnforcement.
   */
  protected def updateInputsHandler() {
    if (inputsHandler ne null) {
      inputsHandler.bladeId = () => id
      inputsHandler.quotaEnforcement = context
    }
  }

  /**
   * Subclasses turn configuration into inputs. parse takes the flat string map used by configure,
   * and localParse takes the JSON node used by localConfigure.
   */
  def parse(configuration: Map[String, String]): Iterable[Input[T]]
  def localParse(bladeObject: JsonNode): Iterable[Input[T]]
}

/**
 * The event counters are AtomicLongs that handleInputStatsEvent increments and getUsageStats reads
 * and resets to zero, so each report covers the interval since the previous one.
 */
trait UsageStatistics {

  var sizingProcessor: MessageSizeProcessor
  def inputs: Iterable[Input[_]]

  private val _numInputsStarted = new AtomicLong(0L)
  private val _numInputsStopped = new AtomicLong(0L)

  private val _numMessagesProcessed = new AtomicLong(0L)
  private val _numMessagesFiltered = new AtomicLong(0L)
  private val _numMessagesForwarded = new AtomicLong(0L)
  private val _filterTimeMs = new AtomicLong(0L)

  private val _preFilterBytes: AtomicLong = new AtomicLong(0L)
  private val _numBytesForwarded: AtomicLong = new AtomicLong(0L)

  private val _forwardTimeMs = new AtomicLong(0L)

  /**
   * Events other than InputStarted, InputStopped and InputData are ignored.
   */
  def handleInputStatsEvent(event: SourceStatsEvent) {
    event match {
      case InputStarted => _numInputsStarted.incrementAndGet()
      case InputStopped => _numInputsStopped.incrementAndGet()
      case InputData(messagesProcessed, messagesFiltered, filterStats, preFilterBytes) =>
        _numMessagesProcessed.addAndGet(messagesProcessed)
        _numMessagesFiltered.addAndGet(messagesFiltered)

        _numMessagesForwarded.addAndGet(filterStats.messagesForwarded)
        _filterTimeMs.addAndGet(filterStats.filterTimeMs)

        _preFilterBytes.addAndGet(preFilterBytes)
        _forwardTimeMs.addAndGet(filterStats.forwardTimeMs)
        _numBytesForwarded.addAndGet(filterStats.bytesForwarded)
      case _ =>
    }
  }

  /**
   * Combines the event counters, which are reset to zero as they are read, with the sizing
   * processor's post-filter figures and each input's own getStats values. The counters are reset
   * one at a time, so an event arriving between two getAndSet calls can be split across
   * consecutive reports.
   */
  def getUsageStats(): SourceUsageStats = {
    val numInputsStarted = _numInputsStarted.getAndSet(0L)
    val numInputsStopped = _numInputsStopped.getAndSet(0L)

    // Reports (0, 0) when no pipeline has been built yet, because sizingProcessor is still null.
    val (postFilterBytes, postFilterMessageSizeMax) =
      if (sizingProcessor != null) {
        val sourcePayloadStats = sizingProcessor.getStats()
        (sourcePayloadStats.postFilterBytes,
          sourcePayloadStats.postFilterActualMessageSizeMax)
      } else (0L, 0L)

    var messagesProcessed = _numMessagesProcessed.getAndSet(0L)
    var messagesFiltered = _numMessagesFiltered.getAndSet(0L)

    var messagesForwarded = _numMessagesForwarded.getAndSet(0L)
    var preFilterBytes = _preFilterBytes.getAndSet(0L)
    var filterTimeMs = _filterTimeMs.getAndSet(0L)

    var forwardTimeMs = _forwardTimeMs.getAndSet(0L)
    var bytesForwarded = _numBytesForwarded.getAndSet(0L)

    inputs.foreach(input => {
      val inputStats = input.getStats()
      messagesProcessed += inputStats.messagesProcessed
      messagesFiltered += inputStats.messagesFiltered

      messagesForwarded += inputStats.filterStats.messagesForwarded
      filterTimeMs += inputStats.filterStats.filterTimeMs
      preFilterBytes += inputStats.preFilterBytes

      bytesForwarded += inputStats.filterStats.bytesForwarded
      forwardTimeMs += inputStats.filterStats.forwardTimeMs
    })

    SourceUsageStats(numInputsStarted,
      numInputsStopped,
      postFilterBytes,
      postFilterMessageSizeMax,
      messagesProcessed,
      messagesFiltered,
      messagesForwarded,
      filterTimeMs,
      preFilterBytes,
      bytesForwarded,
      forwardTimeMs)
  }
}

/**
 * One report covering a blade and all of its inputs. Every field is a Long, and no per-input
 * breakdown is kept.
 */
case class SourceUsageStats(
                             numInputsStarted: Long,
                             numInputsStopped: Long,
                             postFilterBytes: Long,
                             postFilterMessageSizeMax: Long,
                             messagesProcessed: Long,
                             messagesFiltered: Long,
                             messagesForwarded: Long,
                             filterTimeMs: Long,
                             preFilterBytes: Long,
                             bytesForwarded: Long,
                             forwardTimeMs: Long
                           ) {

  /**
   * TreeMap orders the keys alphabetically, so toString and toStringJson list them in a stable
   * order. messagesForwarded is published under the key messageForwarded.
   */
  def statsMap: Map[String, Long] =
    TreeMap("inputsStarted" -> numInputsStarted,
      "inputsStopped" -> numInputsStopped,
      "postFilterBytes" -> postFilterBytes,
      "postFilterMessageSizeMax" -> postFilterMessageSizeMax,
      "messagesProcessed" -> messagesProcessed,
      "messagesFiltered" -> messagesFiltered,
      "messageForwarded" -> messagesForwarded,
      "filterTimeMs" -> filterTimeMs,
      "preFilterBytes" -> preFilterBytes,
      "bytesForwarded" -> bytesForwarded,
      "forwardTimeMs" -> forwardTimeMs)

  override def toString = {
    statsMap.map { case (key, value) => s"$key = $value" }.mkString(", ")
  }

  /**
   * True only when all eleven values are zero.
   */
  def empty: Boolean = statsMap.forall { case (k, v) => v == 0 }
  def nonEmpty: Boolean = !empty

  /**
   * Each value is written as a string, for example {"bytesForwarded":"0",...}.
   */
  def toStringJson: String = {
    implicit val formats = Serialization.formats(NoTypeHints)
    val jsonMap = statsMap.map(o => (o._1, o._2.toString))
    Serialization.write(jsonMap)
  }
}

/**
 * Flags that the host or category contain template braces, as computed by prepareMetadataRefresh.
 */
case class MetadataRefresh(hostRefresh: Boolean, categoryRefresh: Boolean)

/**
 * Each value's name, such as "running", is what getHeartbeat sends as the status string.
 * Blade.status itself produces only Running or Down.
 */
object BladeStatus extends Enumeration {
  val Running = Value("running")
  val Warning = Value("warning")
  val Down = Value("down")
}

/**
 * The type parameters describe only lastProcessor; pipeline is always a MessageGroup pipeline.
 * setMessagePipeline connects lastProcessor to the collector pipeline.
 */
case class PipelineAndLastProcessor[in, out](pipeline: Pipeline[MessageGroup], lastProcessor: Processor[in, out])
