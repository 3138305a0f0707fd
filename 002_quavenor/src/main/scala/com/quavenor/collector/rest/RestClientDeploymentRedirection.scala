/*
 * Follows a redirect to other hosts that the service signals with a 401 answer. The single-host
 * request always lets 401 through the base call, then the parser decides whether the body names
 * new endpoints. If it does, those endpoints are tried in order until one succeeds, and
 * onSuccessfulRedirection gets that host. The retries drop 401 from the accepted codes, so a
 * further 401 fails that host.
 */
package com.quavenor.collector.rest

import com.quavenor.collector.auth.{RedirectionResponse, RedirectionResponseParser}

import scala.util.{Failure, Success, Try}

/**
  * A rest client that will follow an environment redirect.
  */
trait RestClientDeploymentRedirection extends RestClient {
  private val RedirectionStatus = 401
  private val redirectionParser = new RedirectionResponseParser

  /**
   * Hook that gets the host which answered after a redirect; it does nothing by default.
   */
  protected def onSuccessfulRedirection(newUrl: String): Unit = {}

  protected def makeRequest[T](hostnames: Seq[String], path: String, body: String, acceptableResults: Seq[Int], params: Map[String, String], headers: Map[String, String])(responseConverter: RestClientResponse => T): T = {
    // Map from array of hostnames to stream of (hostname, attempted responses)
    val allAttempts = hostnames.toStream.map(hostname => hostname -> Try {
      // The Stream keeps this lazy: hosts after the first success are never called. It also
      // memoises each result, so the failure scan below reuses results instead of sending again.
      super.makeRequest(hostname, path, body, acceptableResults.filter(_ != RedirectionStatus), params, headers)(responseConverter)
    })

    // Take the first succesful request and return the result
    val firstSuccessOpt = allAttempts.collect{case (hostname, Success(response)) =>
      onSuccessfulRedirection(hostname)
      response
    }.headOption

    firstSuccessOpt.getOrElse {
      // Throw the last exception if they have all failed
      val failures = allAttempts.collect{case (_, Failure(exception)) => exception}
      // With an empty host list there is no failure to rethrow, so last throws
      // NoSuchElementException.
      throw failures.last
    }
  }

  override protected def makeRequest[T](hostname: String, path: String, body: String, acceptableResults: Seq[Int], params: Map[String, String] = Map.empty, headers: Map[String, String] = Map.empty)(responseConverter: RestClientResponse => T): T = {
    val isRedirectionStatusAcceptable = acceptableResults.contains(RedirectionStatus)

    super.makeRequest(hostname, path, body, acceptableResults ++ List(RedirectionStatus), params, headers) {
      response: RestClientResponse =>
        redirectionParser.toRedirectionResponse(response.statusCode, response.contents).map {
          case RedirectionResponse(endpoints) =>
            info(s"Request to $hostname redirected to ${endpoints.mkString(",")}")
            makeRequest(endpoints, path, body, acceptableResults, params, headers)(responseConverter)
        }.getOrElse {
          // With acceptableResults Seq(200), a 401 whose body holds no redirection ends here as
          // UnacceptableResponseException.
          if (!isRedirectionStatusAcceptable && response.statusCode == RedirectionStatus) {
            throw UnacceptableResponseException(response)
          }

          responseConverter(response)
        }
    }
  }
}
