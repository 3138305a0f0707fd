/*
 * Exception for a failed update, with a message and an optional cause that defaults to null.
 */
package com.quavenor.collector.auth

case class UpdateFailedException(message: String, exception: Exception = null) extends Exception(message, exception)
