/*
 * Marker trait with no members, extended by both the access-key and token credential classes.
 */
package com.quavenor.scala.collector

trait CollectorRegistrationCredentials
