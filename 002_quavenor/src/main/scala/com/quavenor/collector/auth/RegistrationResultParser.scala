/*
 * Turns failed collector-registration HTTP responses into typed results using json4s with
 * DefaultFormats. An unacceptable response's body is read as a JSON error triple, and when that
 * fails a triple is built from the status code; either way it is wrapped in an exception. A 401
 * body is read as a list of redirection endpoints.
 */
package com.quavenor.collector.auth

import com.quavenor.collector.canonical.CollectorCredentials
import com.quavenor.collector.rest.UnacceptableResponseException
import com.quavenor.interchange.collector.registration._
import com.quavenor.util.log.Logging
import org.json4s.{DefaultFormats, Extraction}
import org.json4s.native.JsonMethods._

import scala.util.Try

class RegistrationResultParser extends Logging {
  implicit private val format = DefaultFormats

  def toReceiverException(restException: UnacceptableResponseException): CollectorErrorException = {
    // Any parse or extraction failure falls back to a triple from the status code; for example,
    // status 500 gives the key "collector.error.500".
    val registryError = Try {
      Extraction.extract[CollectorErrorTriple](parse(restException.result.contents))
    } getOrElse {
      new CollectorErrorTriple(
        restException.result.statusCode,
        s"collector.error.${restException.result.statusCode}",
        s"Unexpected response (${restException.result.statusCode}) received from Sumo Logic"
      )
    }

    new CollectorErrorException(registryError)
  }
}

class RedirectionResponseParser extends Logging {
  implicit private val format = DefaultFormats

  private def parseRedirectionEndpoints(response: String): Option[RedirectionResponse] = {
    parseOpt(response).flatMap(json => json.extractOpt[RedirectionResponse])
  }

  def toRedirectionResponse(httpCode: Int, httpResponseBody: String): Option[RedirectionResponse] = {
    httpCode match {
      // Only a 401 is read, and an unparseable body or an empty endpoint list still gives None.
      case 401 => parseRedirectionEndpoints(httpResponseBody).filter(_.endpoints.nonEmpty)
      case _ => None
    }
  }
}

case class RedirectionResponse(endpoints: Seq[String])

case class SuccessfulRegistration(credentials: CollectorCredentials, errorsOrWarnings: List[ErrorOrWarn])
