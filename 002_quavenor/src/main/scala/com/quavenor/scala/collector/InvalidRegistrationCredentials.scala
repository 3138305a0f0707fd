/*
 * Defines registration credentials that carry only a reason string and are compared by value.
 */
package com.quavenor.scala.collector

case class InvalidRegistrationCredentials(reason: String) extends CollectorRegistrationCredentials
