/*
 * Credentials made of an access ID and a Password access key, one kind of collector registration
 * credentials.
 */
package com.quavenor.scala.collector

import com.quavenor.util.types.Password

case class AccessKeyRegistrationCredentials(accessId: String, accessKey: Password)
  extends CollectorRegistrationCredentials
