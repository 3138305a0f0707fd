package com.quavenor.scala.collector

/**
 * An HTTP answer with an unexpected status code; message is the answer's body.
 */
class HttpException(val statusCode: Int, val message: String) extends RuntimeException(s"HTTP $statusCode: $message")

/**
 * The receiver answered 500: it could not handle the frame, so sending it again will not help.
 */
class InternalErrorException(message: String) extends HttpException(500, message)
