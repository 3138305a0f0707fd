/*
 * Registers a collector with the remote registry service and keeps its stored credentials and
 * receiver URL in step with the service. register sends the collector parameters once and stores
 * the returned credentials by alias. checkRegistration later asks the service whether those
 * credentials still hold, and then deletes them, fills in a missing collector id or rotates the
 * key. synchronizeSources and the GET helpers authenticate with the stored id and key, so they
 * need an earlier registration. ping and pingOnceInitialized test reachability, report through
 * onOnline/onOffline callbacks and rewrite the base URL when checks fail.
 */
package com.quavenor.collector.auth

import java.net.{InetAddress, URI}

import com.quavenor.collector.canonical.Collector.UndefinedCollectorId
import com.quavenor.collector.canonical.util.CollectorPasswordUtils
import com.quavenor.collector.canonical.{CollectorCredentials, KeyMessageResponse, RegistrationStatus}
import com.quavenor.collector.rest._
import com.quavenor.collector.state.HeartbeatManager
import com.quavenor.collector.{HttpsLogger, LocalStateManager, ReceiverUrls}
import com.quavenor.scala.collector.{AccessKeyRegistrationCredentials, CollectorParameters, InvalidRegistrationCredentials, TokenRegistrationCredentials}
import com.quavenor.interchange.types.CollectorId
import com.quavenor.util.Util
import com.quavenor.util.retry.Retry
import com.quavenor.util.time.TimeConstants.TimeIntWrapper
import org.apache.http.HttpStatus._
import org.json4s.native.JsonMethods._
import org.json4s.{DefaultFormats, _}
import com.quavenor.collector.CollectorProperties.CollectorRegistrationDelay

import scala.util.Try

/**
 * Computed once, when the object is first used, and shared by every manager in the JVM, so each
 * credentials check from this process sends the same jvmid.
 */
object CollectorRegistrationManager {
  val JvmId = CollectorPasswordUtils.generateJvmId
}

class CollectorRegistrationManager(receiverUrls: ReceiverUrls,
                                   store: LocalCollectorCredentialsStore,
                                   localStateManager: LocalStateManager)
  extends RestClient with RestClientRetries with RestClientDeploymentRedirection {

  private val OK = 200
  private val UNAUTHORIZED = 401
  private val NOT_FOUND = 404

  /**
   * These are read by simpleGetRequest on each call and passed to Retry.ifExceptionThrown as the
   * attempt limit, the wait between attempts and the jitter bound.
   */
  var simpleGetRetryInterval = 30.secondsAsMs
  var simpleGetMaxJitter = 30.secondsAsMs
  var simpleGetMaxAttempts = 3

  val parser = new RegistrationResultParser

  val CreateBladesEndpointName = "initialize-with-sources"
  val UpdateBladesEndpointName = "synchronize-collector"

  val minWaitTimeInMs = 3000
  val maxRandomWaitInMs = 15000

  /**
   * Storing the new URL in receiverUrls makes baseUrl, which is read again for every request,
   * point there from then on.
   */
  override protected def onSuccessfulRedirection(newUrl: String): Unit = {
    info(s"Successfully redirected to $newUrl")
    receiverUrls.changeReceiverUrl(newUrl)
  }

  def credentials(alias: String): Option[LocalCollectorCredentials] = store.load(alias)

  /**
   * newCollectorKey holds the Collector-Replace-Key response header, which is present only when
   * the service has issued a new secret key.
   */
  case class CredentialsCheckResult(value: RegistrationStatus.Value, newCollectorKey: Option[String] = None)

  /**
   * The request advertises key regeneration support, which is what lets the service return a
   * replacement key. An empty accessid is still sent, as an empty parameter.
   */
  private def credentialsAreAccepted(creds: LocalCollectorCredentials, accessid: String = ""): CredentialsCheckResult = {
    info(s"Checking whether current credentials id = '${creds.credentialId}', jvmid = '${CollectorRegistrationManager.JvmId}' accessid = $accessid are still accepted by service.")

    makeRequest(
      baseUrl,
      makePath("check"),
      null,
      List(OK, UNAUTHORIZED),
      Map(
        "id" -> creds.credentialId,
        "key" -> creds.credentialKey,
        "jvmid" -> CollectorRegistrationManager.JvmId,
        "accessid" -> accessid,
        "supportsKeyRegeneration" -> "true"
      ))(responseConverter = (result: RestClientResponse) => {
        // A 200 body must be a RegistrationStatus name, or Enumeration.withName throws
        // NoSuchElementException, which checkRegistration does not catch. A 401 maps to InvalidKey
        // and any other status maps to ServerError.
        result.statusCode match {
          case OK =>
            CredentialsCheckResult(
              RegistrationStatus.withName(result.contents),
              result.headers.get("Collector-Replace-Key")
            )
          case UNAUTHORIZED =>
            warn(s"Credentials no longer accepted by service, 401 returned for id = '${creds.credentialId}', jvmid = '${CollectorRegistrationManager.JvmId}'")
            CredentialsCheckResult(RegistrationStatus.InvalidKey)
          case unavailable =>
            warn("Collector status not known because of server response: " + unavailable)
            CredentialsCheckResult(RegistrationStatus.ServerError)
        }

      }
    )
  }

  /**
   * Returns None when nothing is stored for alias, which signals that a first registration is
   * needed. Otherwise it returns the service's status and acts on it locally.
   */
  def checkRegistration(alias: String, accessid: String = "") : RegistrationStatus.Value = {
    threadLocalPrefix(alias)
    store.load(alias) match {
      case Some(creds) =>
        var status = RegistrationStatus.None
        try {
          val response = credentialsAreAccepted(creds, accessid)
          // The service's answer is kept unless the catch below replaces it with ServerError,
          // which happens when the check or getApiId raises UnacceptableResponseException.
          status = response.value
          response match {
            // After the delete, a later load for this alias finds nothing, so the caller takes the
            // first-registration path.
            case CredentialsCheckResult(RegistrationStatus.InvalidKey, _) =>
              store.delete(alias)
              localStateManager.clear("Credentials no longer accepted by service")
              warn("Credentials no longer accepted by the service. Re-registering.")
            case CredentialsCheckResult(RegistrationStatus.Active, optNewKey) =>
              warn("Credentials already registered.")

              // Credentials stored without a collector id get one from the getApiId endpoint and
              // are saved, so the lookup is not repeated.
              var apiId = creds.collectorId
              val customerId = creds.customerId
              if (apiId == UndefinedCollectorId) {
                apiId = getApiId(creds)
                val enhancedCreds = creds.copy(
                  credentials = creds.credentials.copy(
                    collectorId = apiId
                  )
                )
                store.store(enhancedCreds)
              }
              // newCreds is built from the original creds but also carries apiId, so this second
              // store keeps the filled-in id while it replaces the key.
              optNewKey.foreach { newKey =>
                info("The secret key for this collector has been regenerated")
                val newCreds = creds.copy(
                  credentials = creds.credentials.copy(
                    collectorId = apiId,
                    credentialKey = newKey
                  )
                )
                store.store(newCreds)
              }

              HttpsLogger.setCollectorId(apiId)
              HttpsLogger.setCustomerId(customerId)
            case CredentialsCheckResult(RegistrationStatus.Deactivated, _) =>
              warn("Credentials no longer accepted because collector is deactivated.")
            case CredentialsCheckResult(RegistrationStatus.ServerError, _) =>
              warn("Credentials not accepted due to unexpected error.")
          }
        } catch {
          case e: UnacceptableResponseException =>
            warn(s"Server answered with ${e.result.statusCode} while checking credentials")
            status = RegistrationStatus.ServerError
        }
        status
      case None =>
        warn("Registering Collector for the first time.")
        RegistrationStatus.None
    }
  }

  /**
   * Statuses 401 and 404 pass makeRequest but become Left in the converter. The Left is thrown
   * after the retry block, so the caller gets either the deserialized body or an exception.
   */
  private def simpleGetRequest[T](apiName: String,
                                  deserializer: (String => T),
                                  creds: LocalCollectorCredentials): T = {
    val returnValue = Retry.ifExceptionThrown(
      simpleGetMaxAttempts,
      simpleGetRetryInterval,
      Retry.jitter(simpleGetMaxJitter)) { iter =>
      makeRequest(
        baseUrl,
        makePath(apiName),
        null,
        List(OK, UNAUTHORIZED, NOT_FOUND),
        Map(
          "id" -> creds.credentialId,
          "key" -> creds.credentialKey
        ))(responseConverter = (response: RestClientResponse) => {
          response.statusCode match {
            case OK =>
              Right(deserializer(response.contents))
            case other =>
              error("Got status " + other + " when attempting to call " + apiName)
              Left(new UnacceptableResponseException(response))
          }
        }
      )
    }

    returnValue match {
      case Right(value) => value

      case Left(thrown) => {
        throw thrown
      }
    }
  }

  private def getApiId(creds: LocalCollectorCredentials): CollectorId =
    // A body that is not a number makes toLong throw NumberFormatException inside the request.
    CollectorId(simpleGetRequest[Long]("getApiId", _.toLong, creds))

  private def getReceiverEndpoint(creds: LocalCollectorCredentials): String =
    simpleGetRequest[String]("receiverEndpointUrl", identity, creds)

  def getReceiverEndpoint(alias: String): String = {
    store.load(alias) match {
      case Some(creds) => getReceiverEndpoint(creds)
      case None => throw new IllegalStateException("Credentials not found; cannot get receiver endpoint")
    }
  }

  /**
   * Invalid credentials fail at once with their reason and send no request.
   */
  def register(collectorParameters: CollectorParameters, attemptNumber: Int = 1): RegistrationResult = collectorParameters.credentials match {
    case InvalidRegistrationCredentials(reason) => RegistrationResult(success = false, reason)
    case _ => registerCommandline(collectorParameters.alias , () => {
      info("Registering Collector with parameters: " + collectorParameters)
      Option(internalRegister(collectorParameters))
    }, attemptNumber)
  }

  private def registerCommandline(
      alias: String,
      registerCallback: () => Option[RegistrationResult],
      attemptNumber: Int): RegistrationResult = {

    //set the thread prefix for the logs of this collector
    threadLocalPrefix(alias)

    //repeated registration attempts are delayed by the configured registration delay
    val delay = CollectorRegistrationDelay.get

    // Only repeat attempts wait. With a delay of 5000 ms, attempt 1 runs at once and attempt 2
    // sleeps 5 seconds first.
    if (delay > 0 && attemptNumber > 1) {
      info("  * Delaying Collector registration for attempt " + attemptNumber + ", " + delay + " ms...")
      Thread.sleep(delay)
    }

    info("  * Contacting Sumo Logic to register Collector...")

    val regResult = registerCallback()

    regResult match {
      case Some(result) =>
        if (!result.success) {
          error(" * Error while registering collector: " + result.returnedError.getOrElse("") + "}" )
        }
        else {
          HttpsLogger.setCollectorId(result.collectorId)
          HttpsLogger.setCustomerId(result.customerId)
          info("  * Result: " + result.message )
        }
      case _ =>
        info("  * Failed to register.")
    }
    // head on None throws NoSuchElementException, so a None result reaches the caller as that
    // exception.
    regResult.head
  }

  /**
   * Failures come back as a RegistrationResult with success false rather than as a thrown
   * exception.
   */
  private def internalRegister(parameters: CollectorParameters): RegistrationResult = {
    try {
      val allParams  = Map(
        "collectorName" -> parameters.name,
        "ephemeral" -> parameters.ephemeral.toString,
        "clobber" -> parameters.clobber.toString,
        "jsonSyncMode" -> parameters.syncMode.toString,
        "hostName" -> parameters.hostName,
        "timeZone" -> parameters.timeZone,
        "category" -> parameters.category,
        "targetCPU" -> parameters.targetCPU,
        "description" -> parameters.description,
        "fields" -> parameters.fields
      ).collect {
        // Some values are unwrapped and plain strings are kept. For example, ephemeral true
        // becomes "true", while a category of None is dropped.
        case (key, Some(value)) ⇒ (key → value.toString)
        case (key, value: String) ⇒ (key → value)
      }

      val(headers, api) = parameters.credentials match {
        // The secret travels in headers, and the endpoint name depends on which kind of credential
        // is used.
        case TokenRegistrationCredentials(token) => (Map("token" -> token.password), "full-register-token")
        case AccessKeyRegistrationCredentials(id, key) => (Map("accessid" -> id, "accesskey" -> key.password), "full-register-key")
      }

      makeRequest(
        baseUrl,
        makePath(api),
        parameters.sources.contents,
        List(OK),
        allParams,
        headers)(responseConverter = (response: RestClientResponse) => {
          // This parse only feeds the log. A body that does not fit KeyMessageResponse is skipped
          // silently.
          parseKeyMessageResponse(response.contents).foreach {
            response ⇒ info(s"Response code is ${response.httpCode} with warnings: ${response.warnings}, errors: ${response.errors}")
          }
          val creds = parseCollectorCredentials(parameters.alias, response.contents)
          store.store(creds)
          info(s"Collector is registered successfully; save current base url ${receiverUrls.currentBaseUrl} to collector properties file.")
          // Setting the current URL again records, through receiverUrls, the URL that registration
          // succeeded against.
          receiverUrls.changeReceiverUrl(receiverUrls.currentBaseUrl)

          RegistrationResult(
            success = true,
            "Registered successfully.",
            creds.collectorId,
            creds.customerId
          )
        }
      )
    } catch {
      case e: UnacceptableResponseException =>
        // The error triple from the rejected response becomes both the message text and
        // returnedError.
        val re = parser.toReceiverException(e)
        val error = re.error
        RegistrationResult(
          success = false,
          message = error.toErrorString,
          returnedError = Some(error)
        )
      // Any other failure, including a credentials JSON that cannot be extracted, gives a generic
      // result that names the base URL.
      case t: Exception =>
        error(t, "Unexpected error registering the Collector")
        RegistrationResult(
          success = false,
          message = s"Unable to connect to ${receiverUrls.currentBaseUrl}"
        )
    }
  }

  /**
   * Throws IllegalStateException before any request is made when no credentials are stored. Only a
   * 200 response is accepted.
   */
  def synchronizeSources(alias: String, jsonSourceConfiguration: String) {
    threadLocalPrefix(alias)
    val creds = store.load(alias).getOrElse {
      throw new IllegalStateException("Unable to load credentials from store")
    }
    info("Synchronizing sources with Sumo Logic.")

    makeRequest(
      baseUrl,
      path = makePath(UpdateBladesEndpointName),
      jsonSourceConfiguration,
      List(OK),
      Map(
        "id" -> creds.credentialId,
        "key" -> creds.credentialKey
      ))(responseConverter = (response: RestClientResponse) => {
        parseKeyMessageResponse(response.contents).foreach { response =>
          // A reply with no warnings and no errors is logged at info, anything else at warn. A
          // body that cannot be parsed logs nothing.
          if (response.warnings.isEmpty && response.errors.isEmpty) {
            info(s"Response code is ${response.httpCode} with no warnings/errors")
          } else {
            warn(s"Response code is ${response.httpCode} with warnings: ${response.warnings}, errors: ${response.errors}")
          }
        }
      }
    )
  }

  /**
   * On a "pong" reply, onOnline runs and the loop ends. On a failure, if checkCredentials is set
   * and credentials are stored, onOffline ends the loop; otherwise the method sleeps sleepTime and
   * retries.
   */
  def ping(
      onOnline: => Unit,
      onOffline: => Unit,
      alias: String,
      sleepTime: Long,
      checkCredentials: Boolean,
      infinite: Boolean) {

    var done = false
    logEndpointIPs()
    var maxRetriesWithSetUrl = 3
    while(!done) {
      try {
        // The counter starts at 3 and reaches 0 on the third pass. Without infinite, that pass is
        // the last. With infinite, the third pass and every later one first rewrite the base URL.
        maxRetriesWithSetUrl = maxRetriesWithSetUrl - 1
        if (maxRetriesWithSetUrl <= 0) {
          if (!infinite) {
            done = true
          } else {
            val revertedUrl = revertReceiverBaseUrl()
            info(s"Reverting receiver base url to $revertedUrl")
          }
        }

        makeRequest(baseUrl, makePath("ping"), null, List(OK))(responseConverter = (response: RestClientResponse) => {
          // A 200 with any other body leaves done unchanged, so the loop pings again at once
          // without sleeping.
          if (response.contents == "pong") {
            onOnline
            done = true
          }
        })
      } catch {
        case e: UnacceptableResponseException =>
          warn(e, s"Invalid response from server ${e.result.statusCode}, retrying in ${sleepTime / 1000}} seconds")
          // Stored credentials mean an unreachable service is reported through onOffline instead
          // of being waited out.
          if(checkCredentials) {
            credentials(alias) match {
              case Some(creds) =>
                onOffline
                done = true
              case None =>
                // keep retrying
                Util.sleepQuietly(sleepTime)
            }
          } else {
            Util.sleepQuietly(sleepTime)
          }
        case exp: Exception =>
          warn(exp, s"Unexpected when pinging sumo service, retrying in ${sleepTime / 1000} seconds")
          if(checkCredentials) {
            credentials(alias) match {
              case Some(creds) =>
                onOffline
                done = true
              case None =>
                // keep retrying
                Util.sleepQuietly(sleepTime)
            }
          } else {
            Util.sleepQuietly(sleepTime)
          }
      }
    }
  }

  /**
   * Makes a single ping. A 200 whose body is not "pong" calls neither callback.
   */
  def pingOnceInitialized(heartbeatManager: HeartbeatManager, onOnline: => Unit, onOffline: => Unit) {
      try {
        makeRequest(baseUrl, makePath("ping"), null, List(OK))(responseConverter = (response: RestClientResponse) => {
          if (response.contents == "pong") {
            onOnline
          }
        })
      } catch {
        case e: UnacceptableResponseException =>
          warn(e, s"Invalid response from server ${e.result.statusCode}")
          e.result.statusCode match {
            // A 403 rewrites the base URL and lets onCheckReceiverUrl decide. Other rejected
            // statuses go straight to onOffline.
            case SC_FORBIDDEN =>
              revertReceiverBaseUrl()
              onCheckReceiverUrl(onOnline, onOffline)
            case _ =>
              onOffline
          }
        case exp: Exception =>
          warn(exp, s"Unexpected exception when pinging sumo service")
          revertReceiverBaseUrl()
          onCheckReceiverUrl(onOnline, onOffline)
      }
  }

  def baseUrl = {
    receiverUrls.currentBaseUrl
  }

  /**
   * Applying this to a URL that has already been rewritten leaves it unchanged, since neither
   * pattern matches any more.
   */
  def revertReceiverBaseUrl(): String = {
    var newUrl = baseUrl
    newUrl = getReceiverBaseUrl(newUrl)
    receiverUrls.changeReceiverUrl(newUrl)
    newUrl
  }

  def onCheckReceiverUrl(onOnline: => Unit, onOffline: => Unit): Unit = {
    try {
      info(s"Check receiver baseURL $baseUrl")
      // Exactly one callback runs, unless onOnline throws, in which case the catch runs onOffline
      // as well.
      makeRequest(baseUrl, "/rest/registry/ping", null, List(SC_OK))(responseConverter = (response: RestClientResponse) => {
        if (response.contents == "pong") onOnline else onOffline
      })
    } catch {
      case e: Throwable =>
        warn(e, s"Invalid response from server while pinging sumo service");
        onOffline
    }
  }

  /**
   * When the URL contains neither "stag" nor "long", the host part endpoint1.collection becomes
   * collectors, because the dot in the pattern matches any character. Otherwise, name-endpoint2
   * becomes name.
   */
  def getReceiverBaseUrl(currentReceiverUrl: String): String = {
    var newUrl = currentReceiverUrl
    if (!newUrl.contains("stag") && !newUrl.contains("long")) {
      newUrl = newUrl.replaceFirst("endpoint[0-9].", "")
      newUrl = newUrl.replaceFirst("collection", "collectors")
    } else {
      // here the endpoint part is removed together with its leading dash
      newUrl = newUrl.replaceFirst("-endpoint[0-9]", "")
    }
    newUrl
  }

  def makePath(apiName: String) = s"/rest/registry/$apiName"

  def logEndpointIPs(): Unit = {
    // A malformed URL or a failed DNS lookup is absorbed by Try and logged as an empty address
    // list.
    val resolvedAddresses = Try(InetAddress.getAllByName(new URI(baseUrl).getHost).map(_.getHostAddress))
      .getOrElse(Array.empty).mkString(", ")
    info(s"$baseUrl resolves to addresses $resolvedAddresses")
  }

  private implicit val format = DefaultFormats

  private def parseCollectorCredentials(alias: String, response: String): LocalCollectorCredentials = {
    val credentials = parse(response).extract[CollectorCredentials]
    LocalCollectorCredentials(alias, credentials)
  }

  protected[auth] def parseKeyMessageResponse(response: String): Option[KeyMessageResponse] =
    // Any parse or extraction failure becomes None.
    Try(Some(parse(response).extract[KeyMessageResponse])).getOrElse(None)

  /**
   * A null list or an empty list gives None; otherwise the result is the first element.
   */
  implicit class RichList[T](ls: java.util.List[T]) {
    def safeHeadOption: Option[T] = Option(ls).flatMap {
      import scala.jdk.CollectionConverters._
      _.asScala.headOption
    }
  }
}
