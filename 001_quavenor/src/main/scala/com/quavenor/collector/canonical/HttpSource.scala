package com.quavenor.collector.canonical

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.canonical.ValidationDSL.RichBoolean
import com.quavenor.collector.canonical.thirdparty.ZoomAuthentication
import com.quavenor.collector.canonical.util.CollectorPasswordUtils
import com.quavenor.interchange.types.SourceId
import com.quavenor.util.configuration.StableObfuscator
import com.quavenor.util.log.Logging
import com.quavenor.util.retry.Retry
import com.quavenor.util.validation.{Failure, Success, ValidationNel}

import scala.annotation.meta.field

@ForCollector(collectorClass = classOf[HostedCollector])
case class HttpSource(
  override val base: SourceBaseProperties,
  @(Internal @field) credentialKey: String = CollectorPasswordUtils.generateCredentialKey(),
  // true if each request to a given endpoint corresponds to a single message; false by default
  val messagePerRequest: Boolean = false
) extends Source(base) {
  def this() = this(null)

  @Excluded def urlToken: String = HttpSource.getUrlToken(id, credentialKey)

  @Excluded def urlType: String = HttpSource.getUrlType(contentType)

  def url: String = s"$urlType/$urlToken"

  @Excluded override def sendingHeartbeats = false

  @Excluded def validateHttpMultilineMessageConfiguration =
    (!base.multiLineProcessing || !messagePerRequest) orElse {
    new ConflictingMultiLineAndMessagePerRequestSettings(multiLineProcessing, messagePerRequest)
  }

  @Excluded
  override def validateImpl: ValidationNel[CollectorStoreValidationFailure, Unit] =
    contentType match {
      case Some(ContentType(ContentTypeEnum.Zoom)) =>
        // A missing thirdPartyRef yields a Failure value and an empty resource list yields None.
        // Neither matches the Zoom case below, so both end in InvalidThirdPartyRef. Zoom sources
        // never run super.validateImpl.
        val auth = thirdPartyRef.map(_.resources.headOption.map(_.authentication)).getOrElse(Failure(List(InvalidThirdPartyRef)))
        auth match {
          case Some(ZoomAuthentication(secretToken)) if secretToken.nonEmpty => Success(())
          case _ => Failure(List(InvalidThirdPartyRef()))
        }
      case _ =>
        super.validateImpl
    }
}

object HttpSource extends Logging {
  def getUrlType(contentTypeOpt: Option[ContentType]): String = contentTypeOpt match {
    case Some(contentType) => contentType.contentType match {
      // Rum is matched before the trace lookup, so it maps to the rum URL type even if traceTypes
      // contains it.
      case ContentTypeEnum.Rum => UrlTypeEnum.Rum
      case ct if ContentTypeLookup.traceTypes.contains(ct) =>
        UrlTypeEnum.Trace
      case ContentTypeEnum.KinesisMetric => UrlTypeEnum.KinesisMetric
      case ContentTypeEnum.KinesisLog => UrlTypeEnum.kinesisLog
      case ContentTypeEnum.Otlp=> UrlTypeEnum.Otlp
      case ContentTypeEnum.Zoom => UrlTypeEnum.Zoom
      case _ => UrlTypeEnum.Http
    }
    case None => UrlTypeEnum.Http
  }

  def getUrlToken(sourceId: SourceId, credentialKey: String): String = {
    val token: String = StableObfuscator.obfuscate(s"$sourceId:$credentialKey")
    token.replace('+', '-').replace('/', '_')
  }

  /**
   * Parses a source token commonly used by HTTP type sources and returns a ParsedToken with the necessary information.
   * Will retry if the token is malformed and maxAttemptsOnMalformedToken is greater than 1.
   *
   * @param token the token to parse
   * @param maxAttemptsOnMalformedToken the maximum attempts to retry in the case of a malformed token, defaults to 1
   * @param retrySleepOnMalformedToken the time to sleep in between retries, defaults to 100
   *
   * @return a ParsedToken if token is successfully parsed
   */
  def parseUrlToken(token: String, maxAttemptsOnMalformedToken: Int = 1, retrySleepOnMalformedToken: Long = 100):
      ParsedToken = {
    try {
      Retry.ifSpecifiedExceptionThrown[MalformedParsedTokenException, ParsedToken](maxAttemptsOnMalformedToken, retrySleepOnMalformedToken) {
        attempts => {
          // The text before the first ':' is the source id and the text after it is the credential
          // key. If there is no ':', parts(1) throws, which is wrapped at the generic catch and is
          // not retried.
          val parts = StableObfuscator.unobfuscate(token.replace('_', '/').replace('-', '+')).split(":")
          // The source id must be exactly 16 characters because it is parsed below as a base-16
          // long.
          if (parts(0).length != 16 || parts(1).length != CollectorPasswordUtils.CredentialKeyLength) {
            if (parts(0).length != 16 && parts(1).length != CollectorPasswordUtils.CredentialKeyLength) {
              warn(s"Got both a malformed parsed source id: ${parts(0)} and a malformed credential key. " +
                s"Retrying with remaining $attempts attempt(s)")
            } else if (parts(0).length != 16) {
              warn(s"Got a malformed parsed source id: ${parts(0)}. Retrying with remaining " +
                s"$attempts attempt(s)")
            } else if (parts(1).length != CollectorPasswordUtils.CredentialKeyLength) {
              warn(s"Got a malformed parsed credential key for source id: ${parts(0)}. " +
                s"Retrying with remaining $attempts attempt(s)")
            }

            // MalformedParsedTokenException is the only exception type Retry is given here, so a
            // malformed token is the only case that is tried again.
            throw new MalformedParsedTokenException
          }
          else
            ParsedToken(new SourceId(java.lang.Long.parseLong(parts(0), 16)), parts(1))
        }
      }
    } catch {
      // Reached when the 16-character id contains a character that is not hexadecimal.
      case ex: NumberFormatException =>
        error("Failed to parse sourceId from unobfuscated token")
        throw new TokenParseException(ex)
      case ex: Exception => throw new TokenParseException(ex)
    }
  }
}

object UrlTypeEnum extends DynamicProperties {
  private val kinesisLogEndpointName = dynamicStringProperty("api.kinesis.log.endpoint.name", "kinesis/log")
  private val rumSourceUrlWithRumInfix = dynamicBooleanProperty("rum.source.url.with.rum.infix", false)

  val Http = "http"
  val Trace = "trace"
  val Rum = "rum"
  val KinesisMetric = "kinesis/metric"
  /**
   * This property is read once when the object is initialised, while rumSourceUrlWithRumInfix is
   * read on every call.
   */
  val kinesisLog: String = kinesisLogEndpointName.get
  val Otlp = "otlp"
  val Zoom = "zoom"

  def isRum(url: String) = url.startsWith(Rum)

  /**
   * @param url the url to check for a Rum prefix
   * @return url with a leading Rum prefix replaced with Trace, unless rum.source.url.with.rum.infix is set
   */
  def replaceRumWithTrace(url: String) = {
    if (isRum(url) && !rumSourceUrlWithRumInfix.get)
      // For example, "rum/abc" becomes "trace/abc".
      Trace + url.substring(Rum.length)
    else
      url
  }
}

class TokenParseException(rootCause: Throwable) extends Exception(rootCause)
class MalformedParsedTokenException extends Exception
