/*
 * Wraps a RestClient so requests that get a 503 are retried through the Retry helper with jittered
 * exponential back-off. Each attempt removes 503 from the acceptable codes, so a 503 surfaces as
 * UnacceptableResponseException and can match the retry predicate. If the caller listed 503 as
 * acceptable, a lasting 503 is passed to callMe instead of thrown. The companion object exposes
 * this as a public client and adds an Either-returning variant.
 */
package com.quavenor.collector.rest

import com.quavenor.util.retry.Retry._
import com.quavenor.util.time.TimeConstants._

trait RestClientRetries extends RestClient {
  val ServiceUnavailable = 503

  protected def backOffFn = exponentialBackOffWithJitter(20, 1.hoursAsMs) _
  protected def maxRetries = 15
  protected def initialSleepTime = 1.secondsAsMs

  // Retries only while the service answers with 503
  def withRetries[T] =
    whileExceptionsAreThrown[T](_ < maxRetries, initialSleepTime,
      {
        // Only a 503 UnacceptableResponseException yields true; every other exception yields
        // false.
        case e: UnacceptableResponseException => e.result.statusCode == ServiceUnavailable
        case _ => false
      },
      backOffFn, true) _

  override protected def makeRequest[T](
    hostname: String,
    path: String,
    body: String,
    acceptableResults: Seq[Int],
    params: Map[String, String] = Map.empty,
    headers: Map[String, String] = Map.empty
  )
    (callMe: RestClientResponse => T): T = {
    // Taken from the caller's list before the loop, because each attempt gets a list without 503.
    val is503Acceptable = acceptableResults.contains(ServiceUnavailable)

    try {
      // 503 is never accepted on an attempt so that it gets retried
      withRetries[T] { _ =>
        super.makeRequest(hostname, path, body, acceptableResults.filterNot(_ == ServiceUnavailable), params, headers)(callMe)
      }
    } catch {
      // With acceptableResults Seq(200, 503) and a lasting 503, callMe receives that response.
      case e: UnacceptableResponseException if is503Acceptable && e.result.statusCode == ServiceUnavailable =>
        callMe(e.result)
    }
  }
}

/**
 * Re-declares makeRequest as public; its super call reaches the retrying trait version.
 */
object RestClientRetries extends RestClientRetries {
  override def makeRequest[T](
    hostname: String,
    path: String,
    body: String,
    acceptableResults: Seq[Int],
    params: Map[String, String] = Map.empty,
    headers: Map[String, String] = Map.empty
  )
    (callMe: RestClientResponse => T): T =
    super.makeRequest(hostname, path, body, acceptableResults, params, headers)(callMe)

  def makeSafeRequest[T](hostname: String, path: String, body: String, acceptableResults: Seq[Int],
                         params: Map[String, String] = Map.empty, headers: Map[String, String] = Map.empty)
    (callMe: RestClientResponse => T): Either[RestClientResponse, T] = {
    try {
      Right(makeRequest(hostname, path, body, acceptableResults, params, headers)(callMe))
    } catch {
      // Other exception types still propagate to the caller.
      case e: UnacceptableResponseException => Left(e.result)
    }
  }
}
