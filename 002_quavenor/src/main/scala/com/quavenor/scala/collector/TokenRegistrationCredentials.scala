/*
 * Credentials made of a single Password token, the alternative to access-key credentials.
 */
package com.quavenor.scala.collector

import com.quavenor.util.types.Password

case class TokenRegistrationCredentials(token: Password) extends CollectorRegistrationCredentials
