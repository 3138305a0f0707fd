/*
 * Azure credential pair; the @field meta-annotation places Password on the key's backing field
 * rather than the constructor parameter.
 */
package com.quavenor.collector.canonical.thirdparty

import com.quavenor.collector.canonical.Password

import scala.annotation.meta.field

case class AzureAuthentication(name: String, @(Password @field) key: String) extends ThirdPartyAuth
