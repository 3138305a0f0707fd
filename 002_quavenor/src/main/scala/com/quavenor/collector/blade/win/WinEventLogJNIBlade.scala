/*
 * Turns either a pushed configuration map or a stored JSON configuration into one
 * WinEventLogJNIInput per host, where the host None is the local machine. parse compares each
 * incoming setting with the blade's mutable fields and sets a reset flag on any difference.
 * Without a reset, known hosts keep their existing inputs; with one, those inputs are rebuilt on
 * the new settings and keep their current read positions. toConfiguration writes the same fields
 * and each input's positions in two shapes, hostRNs and hosts, and WinEventLogLocalConfig.parse
 * reads either shape back into one of three case classes for localParse. In domain-controller mode
 * only Security is read, hosts found by a native directory search are added, and a fixed allowlist
 * is merged in.
 */
package com.quavenor.collector.blade.win

import com.fasterxml.jackson.databind.JsonNode
import com.quavenor.collector.CollectorProperties
import com.quavenor.collector.blade.{BladeContext, StringMessages}
import com.quavenor.collector.canonical.fields.{EventFormat, EventMessage}

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * Keeps the last applied settings in mutable fields so that the next parse can detect changes;
 * localParse overwrites them from stored state without comparing.
 */
class WinEventLogJNIBlade(context: BladeContext)
    extends WinEventLogBladeJNIBase(context) with StringMessages {

  var includeOthers = false
  var renderMessages = true
  /**
   * Holds the numeric id of an EventFormat value, not the value itself; eventMessage below holds
   * an EventMessage id in the same way.
   */
  var eventFormat = EventFormat.PlainText.id
  var allowlist = Set.empty[String]
  var denylist = Set.empty[String]
  private var eventMessage = EventMessage.FullMessage.id
  private var username: String = null
  private var password: String = null
  private var domain: String = null
  private var sidStyle = 0

  var isDomainControllerMode = false

  /**
   * Names from the last directory search that finished without an exception; they are added to
   * every later result, so a failing search still reports controllers found earlier.
   */
  private var lastDomainControllerNames = Set[Option[String]]()

  /**
   * Read once when the blade is built; when true, parse and toConfiguration log their state in
   * detail.
   */
  val useExtraLogsForWinEventLogBlade: Boolean = {
    CollectorProperties.ExtraLogsForWinEventLogBlade.get
  }

  /**
   * Applies a pushed configuration and returns every input the blade should run; hosts missing
   * from the new host set are left out of the result.
   */
  override def parse(config: Map[String, String]): Iterable[WinEventLogJNIInput] = {

    if(useExtraLogsForWinEventLogBlade) {
      info("WinEventLogJniBladeLog: Beginning of parse: ")
      info(s"isDomainControllerMode is $isDomainControllerMode")
      info(s"configLogNames is $configLogNames")
      info(s"includeOthers is $includeOthers")
      info(s"username is $username")
      info(s"domain is $domain")
      // Only the presence of a password is logged, never its value.
      info(s"password is ${if (password == null) null else "******"}")
      info(s"render messages is $renderMessages")
      info(s"event format is $eventFormat")
      info(s"event message is $eventMessage")
      info(s"sidstyle is $sidStyle")
      info(s"allowlist is $allowlist")
      info(s"denylist is $denylist")
    }

    if (useExtraLogsForWinEventLogBlade) {
      info("WinEventLogJniBladeLog: within parse")
    }
    
    var needReset = false

    // The incoming map is logged with the password key removed.
    info(config.-("password").toString)

    // Case-insensitive; a missing key means false, and any other text throws before any field has
    // been changed.
    val dcModeText = config.getOrElse("isDomainControllerMode", "false").toLowerCase
    val newIsDomainControllerMode = dcModeText match {
      case "true" => true
      case "false" => false
      case _ => throw new IllegalArgumentException(s"Unexpected value $dcModeText for 'isDomainControllerMode' config")
    }
    if (newIsDomainControllerMode != this.isDomainControllerMode) {
      needReset = true
      this.isDomainControllerMode = newIsDomainControllerMode
    }

    // Splits a comma list and removes the default-log-files marker, so the result compares with
    // the log names parseConfigLogNames returns.
    def getBaseLogFilesSet(logFiles: String): Set[String] = {
      logFiles.split(",").toSet - WinEventLogInputConstants.DEFAULT_LOG_FILES
    }

    // Taken before configLogNames is overwritten below, so it holds the previously applied names
    // for change detection.
    val initialBaseLogFiles = getBaseLogFilesSet(configLogNames)

    if(this.isDomainControllerMode) {
      configLogNames = "Security"
    }
    else {
      // logNames wins over enabledLogFiles; if neither key is present, parse throws.
      if (config.contains("logNames")) {
        configLogNames = config("logNames")
      } else if (config.contains("enabledLogFiles")) {
        configLogNames = config("enabledLogFiles")
      }else {
        throw new IllegalArgumentException("Cannot find log names in configuration")
      }
    }
    // Reads the configLogNames value just set and yields the log names, the include-others flag
    // and the default positions for logs not read yet.
    val (logNames, newIncludeOthers, defaultLogRNs) = parseConfigLogNames()

    if (initialBaseLogFiles != logNames) {
      needReset = true
    }

    if (this.includeOthers != newIncludeOthers) {
      needReset = true
      this.includeOthers = newIncludeOthers
    }

    // A comma list becomes Some per name, e.g. "a,b" gives {Some(a), Some(b)}; with no hosts key
    // the single host None stands for the local machine.
    var newHosts = config.get("hosts").fold(Set[Option[String]](None))(_.split(",").map(Some(_)).toSet)

    if(this.isDomainControllerMode) {
      // Both are sets, so a configured host that is also discovered appears once.
      newHosts = newHosts ++ getDomainControllerInfo()
      info("The domain controllers autodiscovered are: " + getDomainControllerInfo())
    }

    // A missing credential becomes null, and a change between null and a value also forces a
    // reset.
    val newUserName = config.getOrElse("username", null)
    if (newUserName != username) {
      needReset = true
      username = newUserName
    }

    val newDomain = config.getOrElse("domain", null)
    if (newDomain != domain) {
      needReset = true
      domain = newDomain
    }

    val newPassword = config.getOrElse("password", null)
    if (newPassword != password) {
      needReset = true
      password = newPassword
    }

    val renderText = config.getOrElse("renderMessages", "true").toLowerCase
    val newRenderMessages = renderText match {
      case "true" => true
      case "false" => false
      case _ => throw new IllegalArgumentException(s"Unexpected value $renderText for 'renderMessages' config")
    }
    if (newRenderMessages != renderMessages) {
      needReset = true
      renderMessages = newRenderMessages
    }

    // Text that is not a number falls back to the plain-text id instead of failing.
    val newEventFormat = Try(config.getOrElse("eventFormat", "0").toInt).getOrElse(EventFormat.PlainText.id)
    if (newEventFormat != eventFormat) {
      needReset = true
      eventFormat = newEventFormat
    }

    // An absent key yields 1, and text that is not a number yields the FirstLine id.
    val newEventMessage = Try(config.getOrElse("eventMessage", "1").toInt).getOrElse(EventMessage.FirstLine.id)
    if (newEventMessage != eventMessage) {
      needReset = true
      eventMessage = newEventMessage
    }

    // An absent or non-numeric value gives style 0.
    val newSidStyle = Try(config.getOrElse("sidStyle", "0").toInt).getOrElse(0)
    if (newSidStyle != sidStyle) {
      needReset = true
      sidStyle = newSidStyle
    }
    // A missing key makes config(...) throw, which Try turns into an empty set; empty entries are
    // removed, so "a,,b" gives {a, b}.
    val newAllowlist = Try(config("allowlist").split(",").toSet.filter(_.nonEmpty)).getOrElse(Set.empty)
    // In domain-controller mode the new list is compared with the default controller allowlist
    // merged in, which is how the field is stored after the union below.
    if ((if (this.isDomainControllerMode) newAllowlist ++ WinEventLogInputConstants.DEFAULT_DOMAIN_CONTROLLER_ALLOWLIST else newAllowlist) != allowlist) {
      needReset = true
      allowlist = newAllowlist
    }

    // Runs on every parse in this mode, even when nothing changed, so the stored list always
    // contains the defaults.
    if(this.isDomainControllerMode) {
      allowlist = allowlist ++ WinEventLogInputConstants.DEFAULT_DOMAIN_CONTROLLER_ALLOWLIST
    }

    val newDenylist = Try(config("denylist").split(",").toSet.filter(_.nonEmpty)).getOrElse(Set.empty)
    if (newDenylist != denylist) {
      needReset = true
      denylist = newDenylist
    }

    // A null remoteLogin marks the local input and maps to None, which is how newHosts names the
    // local machine; if two inputs share a host, the later one wins.
    val existingInputsByHost: Map[Option[String], WinEventLogJNIInput] = {
      inputs.map { input =>
        val in = input.asInstanceOf[WinEventLogJNIInput]
        val login = in.remoteLogin
        if (login == null) (None, in) else (Some(login.host), in)
      }.toMap
    }

    // Hosts with no input yet get a new one that starts from the default positions; None gets a
    // local input with a null login.
    val inputsForNewHosts: Set[WinEventLogJNIInput] = {

      (newHosts -- existingInputsByHost.keySet).map {
        newHost =>
          val remoteLogin = newHost.fold[RemoteLogin](null)(new RemoteLogin(_, domain, username, password))
          new WinEventLogJNIInput(this, remoteLogin, logNames, includeOthers, renderMessages, eventFormat, eventMessage,
            sidStyle, defaultLogRNs, false, allowlist, denylist)
      }
    }

    val inputsFromExistingHosts: Iterable[WinEventLogJNIInput] = {
      existingInputsByHost.filterKeys(newHosts.contains).map { case (knownHost, existingInput) =>
        // With no setting changed, the running input object is returned unchanged.
        if (!needReset) {
          existingInput
        } else {
          val remoteLogin = knownHost.fold[RemoteLogin](null)(new RemoteLogin(_, domain, username, password))
          // Starts from the input's current positions and fills in only logs it lacks from the
          // defaults, e.g. current {Security→m} and defaults {Security→d, System→e} give
          // {Security→m, System→e}.
          val logfileRNs = scala.collection.mutable.Map[String, EventMark]() ++ existingInput.getCurrentLogFilesRN
          defaultLogRNs.foreach { logfile =>
            if(!logfileRNs.contains(logfile._1))
              logfileRNs.put(logfile._1, logfile._2)
          }
          val copiedRNs = logfileRNs.toMap
          new WinEventLogJNIInput(this, remoteLogin, logNames, includeOthers, renderMessages, eventFormat, eventMessage,
            sidStyle, copiedRNs, false, allowlist, denylist)
        }
      }
    }

    if(useExtraLogsForWinEventLogBlade) {
      info("WinEventLogJniBladeLog: Beginning of parse: ")
      info(s"isDomainControllerMode is $isDomainControllerMode")
      info(s"configLogNames is $configLogNames")
      info(s"includeOthers is $includeOthers")
      info(s"username is $username")
      info(s"domain is $domain")
      info(s"password is ${if (password == null) null else "******"}")
      info(s"render messages is $renderMessages")
      info(s"event format is $eventFormat")
      info(s"event message is $eventMessage")
      info(s"sidstyle is $sidStyle")
      info(s"allowlist is $allowlist")
      info(s"denylist is $denylist")
    }

    // When any setting changed, the inputs handler is given an empty set before the rebuilt inputs
    // are returned.
    if (needReset) inputsHandler.handleInputs(Set.empty, false)

    inputsForNewHosts ++ inputsFromExistingHosts
  }

  /**
   * Restores settings from stored JSON: fields are overwritten without change detection, the
   * password becomes null because toConfiguration never stores it, and one input is built per
   * stored host.
   */
  override def localParse(config: JsonNode) = {
    info(s"Local config: $config")

    WinEventLogLocalConfig.parse(config) match {
      case LegacyLocalWinEventLogConfig(logNames, includeOthers, localRN) => {
        username = null
        domain = null
        password = null
        this.includeOthers = includeOthers
        renderMessages = true
        eventFormat = EventFormat.PlainText.id
        eventMessage =  EventMessage.FullMessage.id
        allowlist = Set.empty
        denylist = Set.empty

        // The marker is added back when others were included, so a later parse compares against
        // the same base set of names.
        configLogNames = if (includeOthers) {
          (logNames + WinEventLogInputConstants.DEFAULT_LOG_FILES).mkString(",")
        } else {
          logNames.mkString(",")
        }
        List(new WinEventLogJNIInput(this, null, logNames, includeOthers, renderMessages, eventFormat,
          eventMessage, sidStyle, localRN, noCredential = false, allowlist, denylist))
      }
      // Old remote form: each log starts at the highest value of its stored ranges, clamped at 0,
      // with no bookmark; inputs are flagged noCredential because no password is known.
      case LegacyRemoteWinEventLogConfig(domain, username, hostConfig) => {
        this.username = username
        this.domain = domain
        password = null
        renderMessages = true
        eventFormat = EventFormat.PlainText.id
        eventMessage =  EventMessage.FullMessage.id
        allowlist = Set.empty
        denylist = Set.empty

        hostConfig.map {
          case (hostName, logRanges) =>
            val remoteLogin = new RemoteLogin(hostName, domain, username, null)
            val hostRns: Map[String, EventMark] = logRanges.map { case (logName, range) =>
              logName -> EventMark(range.getHighestRange.max(0L), null)
            }
            new WinEventLogJNIInput(this, remoteLogin, logRanges.keySet, includeOthers = false, renderMessages,
              eventFormat, eventMessage, sidStyle, hostRns, noCredential = true, allowlist, denylist)
        }
      }
      case UnifiedWinEventLogConfig(domain, username, includeOthers, renderMessages, eventFormat, eventMessage,
      allowlist, denylist, hostConfig, sidStyle, isDomainControllerMode) => {
        this.domain = domain
        this.username = username
        password = null
        this.includeOthers = includeOthers
        this.renderMessages = renderMessages
        this.eventFormat = eventFormat
        this.eventMessage = eventMessage
        this.allowlist = allowlist
        this.denylist = denylist
        this.sidStyle = sidStyle
        this.isDomainControllerMode = isDomainControllerMode
        hostConfig.map {
          case (hostOpt, logRanges) =>
            // Host None gives a local input with a null login, and only remote inputs are flagged
            // noCredential.
            val remoteLogin = hostOpt.fold[RemoteLogin](null)(new RemoteLogin(_, domain, username, null))
            // remote logins restored from local config carry no password
            val noCredential = remoteLogin != null
            new WinEventLogJNIInput(this, remoteLogin, logRanges.keySet, includeOthers, renderMessages,
              eventFormat, eventMessage, sidStyle, logRanges, noCredential, allowlist, denylist)

        }
      }
    }
  }

  /**
   * Serializes settings and positions for localParse. The password is left out, and positions are
   * written twice: hostRNs with name, rn and bookmark per log, and hosts in the older text form.
   */
  override def toConfiguration: scala.collection.mutable.Map[String, Any] = {
    val bladeObject = super.toConfiguration
    bladeObject.put("username", username)
    bladeObject.put("domain", domain)
    bladeObject.put("includeOthers", includeOthers)
    bladeObject.put("renderMessages", renderMessages)
    bladeObject.put("eventFormat", eventFormat)
    bladeObject.put("eventMessage", eventMessage)
    // Stored as text because WinEventLogLocalConfig.parse reads sidStyle with textValue.
    bladeObject.put("sidStyle", sidStyle.toString)
    // Joined with commas to match the split used when the lists are read back.
    bladeObject.put("allowlist", allowlist.toList.map(_.trim).mkString(","))
    bladeObject.put("denylist", denylist.toList.map(_.trim).mkString(","))
    bladeObject.put("isDomainControllerMode", isDomainControllerMode)

    if (useExtraLogsForWinEventLogBlade) {
      info("WinEventLogJniBladeLog: within toConfiguration")
    }

    bladeObject.put("hostRNs", inputs.map{ input =>
      val jniInput = input.asInstanceOf[WinEventLogJNIInput]

      // The local input is written with an empty host string, which the reader turns back into
      // None.
      val hostStr = Option(jniInput.remoteLogin).fold("")(_.host)
      // rn is boxed as a number; parseBookmark sees no text value and reads it through its
      // longValue branch.
      val rnMap = jniInput.getCurrentLogFilesRN.map(entry => Map[String, Object]("name" -> entry._1, "rn" -> (entry._2.startRN: java.lang.Long), "bookmark" -> entry._2.bookmark))
      Map[String, Object]("host" -> hostStr, "pos" -> rnMap)
    })

    if (useExtraLogsForWinEventLogBlade) {
      info(s"WinEventLogJniBladeLog:storing RN${bladeObject.get("hostRNs").toString}")
    }
    bladeObject.put("hosts", inputs.map { input =>
      val jniInput = input.asInstanceOf[WinEventLogJNIInput]

      val hostStr = Option(jniInput.remoteLogin).fold("")(_.host)
      // For example, Security at startRN 0 becomes "Security=", at 42 "Security=0:42", and entries
      // are joined with &.
      val positionStr = jniInput.getCurrentLogFilesRN.map {
        case (logName, rn) =>
          // legacy position text: "name=" or "name=0:startRN"
          if (rn.startRN == 0L) logName + "="
          else logName + "=0:" + rn.startRN
      }.mkString("&")

      Map[String, Object]("host" -> hostStr, "pos" -> positionStr)
    })

    if(useExtraLogsForWinEventLogBlade) {
      info(s"WinEventLogJniBladeLog:storing RN${bladeObject.get("hosts").toString}")
      info(s"WinEventLogJniBladeLog:complete blade object${bladeObject.toString()}")
      info(s"WinEventLogJniBladeLog: exiting toConfiguration")
    }

    bladeObject
  }

  /**
   * Returns short host names of the directory objects matched by the filter. Any exception is
   * logged, and the names collected so far are returned together with those of the last
   * completed search.
   */
  def getDomainControllerInfo(): Set[Option[String]] = {

    //this filter can be used to get only the domain controller objects.
    val ldapFilterForQueryingHostName = "(&(primaryGroupID=516))"
    // Collects names from this search only; the earlier result is added at return.
    var setOfDomainControllerNames = Set[Option[String]]()
    try {
      // A status of 1 counts as success; any other status is logged and the search continues
      // anyway.
      val initActiveDirectorySearch: Int = NativeManager.initializeActiveDirectorySearch(null, WinEventLogInputConstants.LIST_OF_EXCLUDED_ATTRIBUTES, null,
        ldapFilterForQueryingHostName)
      if (initActiveDirectorySearch != 1) {
        error("getDomainControllerInfo: initializeActiveDirectorySearch returned error " + initActiveDirectorySearch)
      }

      // Each element is text from which extractDnsHostName takes the host name; elements without
      // one are skipped.
      val arrayOfDomainControllerInfo = NativeManager.getNextListOfActiveDirectoryObjects(false)
      if (arrayOfDomainControllerInfo != null && arrayOfDomainControllerInfo.nonEmpty) {
        for (domainControllerInfo <- arrayOfDomainControllerInfo) {
          if (extractDnsHostName(domainControllerInfo) != "") {
            setOfDomainControllerNames += Option(extractDnsHostName(domainControllerInfo))
          }
        }
      }
      else {
        error("getDomainControllerInfo: Domain Controller Info not found")
      }
      // Reached only when nothing was thrown, so a failed search leaves the earlier names in
      // place.
      lastDomainControllerNames = setOfDomainControllerNames
    }
    catch {
      case ex: UnsatisfiedLinkError =>
        error(ex, "Unable to load SumoJNI library")
      case ex: InterruptedException =>
        info(ex, "Sleep was interrupted, but inventory send time offset will be maintained")
      case illegalAccess: IllegalAccessException =>
        error(illegalAccess, "Critical illegal memory access exception is caused")
      case illegalAccessError: IllegalAccessError =>
        error(illegalAccessError, "Critical illegal memory access error is caused")
      case ex: Exception => {
        error(ex, "error occurred and is default caught with no handling. Please investigate and fix the issue")
      }
    }
    setOfDomainControllerNames ++ lastDomainControllerNames
  }

  /**
   * For example, text containing "dNSHostName":"dc1.corp.local" followed by a closing quote gives
   * "dc1"; text that does not match, including text with a line break, gives "" and is logged.
   */
  def extractDnsHostName(input: String): String = {
    val stringToExtract = """.*"dNSHostName":"(.*)".*""".r
    input match {
      case stringToExtract(dnsHostNameVal) =>
        info("dnsHostName is " + stripDomainControllerName(dnsHostNameVal))
        stripDomainControllerName(dnsHostNameVal)
      case _ => info("extractDnsHostName: did not match any val " + input)
        ""
    }
  }
  /**
   * Keeps the text before the first dot: "dc1.corp.local" gives "dc1", a name with no dot comes
   * back whole, and "" gives "".
   */
  def stripDomainControllerName(input: String): String = {
    val domainControllerName = input.split("\\.")
    domainControllerName(0)
  }
}

// Legacy, used only when upgrade from older versions
case class LegacyLocalWinEventLogConfig(logNames: Set[String], includeOthers: Boolean, localRN: Map[String, EventMark]) extends WinEventLogLocalConfig

/**
 * Maps each host name to per-log range sets read from the older hosts position text.
 */
case class LegacyRemoteWinEventLogConfig(domain:String, username:String, hostConfig: Map[String, Map[String, LogRangeSet]]) extends WinEventLogLocalConfig

/**
 * hostConfig keys are None for the local machine and Some(name) for remote hosts, matching how
 * toConfiguration writes hosts.
 */
case class UnifiedWinEventLogConfig(domain:String, username:String, includeOthers: Boolean, renderMessages: Boolean, eventFormat:Int, eventMessage: Int, allowlist: Set[String], denylist: Set[String], hostConfig: Map[Option[String], Map[String, EventMark]], sidStyle: Int, isDomainControllerMode: Boolean) extends WinEventLogLocalConfig

/**
 * Sealed, so localParse's match covers exactly the three shapes defined here.
 */
sealed trait WinEventLogLocalConfig

object WinEventLogLocalConfig {
  /**
   * Picks a shape by checking hostRNs, then logNames, then hosts, and throws if none is present.
   * JsonNode.get returns null for a missing key, and Try turns the resulting exception into a
   * default for the optional fields.
   */
  def parse(config: JsonNode): WinEventLogLocalConfig = {
    val logNamesNode = config.get("logNames")
    val hostsNode = config.get("hosts")
    val hostRNsNode = config.get("hostRNs")
    val includeOthersNode = config.get("includeOthers")
    val renderMessagesNode = config.get("renderMessages")
    val eventFormat = Try(config.get("eventFormat").intValue()).getOrElse(EventFormat.PlainText.id)
    val eventMessage = Try(config.get("eventMessage").intValue()).getOrElse(EventMessage.FullMessage.id)
    val allowlist = Try(config.get("allowlist").textValue().split(",").toSet.filter(_.nonEmpty)).getOrElse(Set.empty)
    val denylist = Try(config.get("denylist").textValue().split(",").toSet.filter(_.nonEmpty)).getOrElse(Set.empty)
    val username = Option(config.get("username")).fold[String](null)(_.textValue())
    val domain = Option(config.get("domain")).fold[String](null)(_.textValue())
    // A missing node or a value that is not numeric text gives style 0.
    val sidStyle = Try(config.get("sidStyle").textValue().toInt).getOrElse(0)
    val isDomainControllerModeNode = config.get("isDomainControllerMode")

    // A numeric rn is read with longValue, and the bookmark is taken when the node has one. A text
    // rn such as "EventMark(123,abc)" gives 123 and "abc", the literal null means no bookmark, and
    // other text gives EventMark.default.
    def parseBookmark(node: JsonNode): (String, EventMark) = {
      val eventMark = node.get("rn").textValue()
      val hasBookmark = node.has("bookmark")
      val bookmark = node.findValue("bookmark")
      // handle old format
      if(eventMark == null) {
        val mark = node.get("rn").longValue()
        val bm = if(hasBookmark) {
          if(bookmark == null) null
          else bookmark.textValue()
        }else null
        (node.get("name").textValue(), EventMark(mark, bm))
      }else{
        // handle case for new version storing eventMark object which looks like "EventMark(rn,bookmarkstring)"
        val pattern = "(?s)EventMark\\((\\d+),(.*)\\)".r
        eventMark match {
          case pattern(rn, bm) => (node.get("name").textValue(), EventMark(rn.toLong, (if (bm == "null") null else bm)))
          case _ => (node.get("name").textValue(), EventMark.default)
        }

      }
    }

    // handle new config format, which can support both local and remote
    if (hostRNsNode != null) {
      // An empty host string is read as None, the local machine.
      val hostConfig = hostRNsNode.elements().asScala.map { hostNode =>
        val host = hostNode.get("host").textValue() match {
          case "" => None
          case hn => Some(hn)
        }
        val posNode = hostNode.get("pos")
        val logRanges = posNode.elements().asScala.map(parseBookmark(_)).toMap
        (host, logRanges)
      }.toMap
      // A missing isDomainControllerMode value means false.
      UnifiedWinEventLogConfig(domain, username, includeOthersNode.booleanValue(), renderMessagesNode.booleanValue(),
        eventFormat, eventMessage, allowlist, denylist, hostConfig, sidStyle, Try(isDomainControllerModeNode.booleanValue()).getOrElse(false))
    }
    // upgrade from older local config
    else if (logNamesNode != null) {
      // The default-log-files marker among stored names becomes includeOthers and is removed from
      // logNames, but its position stays in localRN.
      val localRN = logNamesNode.elements().asScala.map(parseBookmark(_)).toMap
      var logNames = localRN.keySet
      val includeOthers = logNames.contains(WinEventLogInputConstants.DEFAULT_LOG_FILES)
      logNames = logNames - WinEventLogInputConstants.DEFAULT_LOG_FILES

      LegacyLocalWinEventLogConfig(logNames, includeOthers, localRN)
    }
    // upgrade from older remote config
    else if (hostsNode != null) {
      val hostConfig:Map[String, Map[String, LogRangeSet]] = hostsNode.elements().asScala.map { hostNode =>
        val host = hostNode.get("host").textValue()
        val posNode = hostNode.get("pos")
        val logRanges = parseLogRangesFromPositionNode(posNode)
        (host, logRanges)
      }.toMap
      LegacyRemoteWinEventLogConfig(domain, username, hostConfig)
    }
    else {
      throw new IllegalArgumentException("Unable to parse local config")
    }
  }

  /**
   * Only a text pos node is parsed; a missing or non-text node gives an empty map.
   */
  def parseLogRangesFromPositionNode(posNode: JsonNode): Map[String, LogRangeSet] = {
    var logRanges: Map[String, LogRangeSet] = Map()
    if (posNode != null && posNode.textValue() != null)
      logRanges = parseLogRangeSetFromPositionText(posNode.textValue())
    logRanges
  }

  val rangesPattern = "(.+)=(.*)".r
  val oldLinePattern = "(.+):(.+)".r
  val oldRangePattern = "(\\d+),(\\d+),(\\d+)".r
  /**
   * Entries are split on &, and any entry matching neither pattern is dropped; e.g.
   * "Security=0:42&System=" gives Security with range text "0:42" and System with empty text.
   */
  def parseLogRangeSetFromPositionText(positions: String): Map[String, LogRangeSet] = {
    positions.split("&").map {
      // both multiple range sets and the legacy single range format are accepted:
      // logfile=
      // logfile=start1:end1,start2:end2
      // logfile:n1,n2,n3
      //   the legacy form becomes a single range from 0 to n2
      case rangesPattern(logfile, ranges) =>
        (logfile, LogRangeSet(ranges))
      case oldLinePattern(logfile, range) =>
        val logRangeSet = new LogRangeSet()
        logRangeSet.add(parseOldLogEventRangeStyle(range))
        (logfile, logRangeSet)
      case _ => null
    }.filter(_ != null).toMap
  }

  /**
   * Only the middle of three numbers is kept: "5,99,7" gives LogRange(0, 99), and anything else
   * gives LogRange().
   */
  def parseOldLogEventRangeStyle(range: String): LogRange = {
    range match {
      case oldRangePattern(_, hb, _) =>
        // start of range is always 0
        LogRange(0, hb.toLong)
      case _ =>
        LogRange()
    }
  }
}
