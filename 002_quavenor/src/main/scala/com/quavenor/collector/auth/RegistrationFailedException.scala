/*
 * Exception carrying only a message, raised for a failed registration.
 */
package com.quavenor.collector.auth

case class RegistrationFailedException(message: String) extends Exception(message)
