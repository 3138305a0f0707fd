package com.quavenor.collector.rest

/**
 * Message carries only the status code, e.g. "Error 401".
 */
case class UnacceptableResponseException(result: RestClientResponse) extends Exception("Error %d".format(result.statusCode))
case class RestClientResponse(statusCode: Int, contents: String, headers: Map[String, String] = Map.empty)
