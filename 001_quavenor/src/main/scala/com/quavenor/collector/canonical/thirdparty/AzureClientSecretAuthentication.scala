/*
 * Holds tenant and client ids with a client secret; only clientSecret carries the SensitiveData
 * annotation, which the @field meta-annotation places on the field itself.
 */
package com.quavenor.collector.canonical.thirdparty

import com.quavenor.collector.canonical.{Password => SensitiveData}

import scala.annotation.meta.field

case class AzureClientSecretAuthentication
(
  tenantId: String,
  clientId: String,
  @(SensitiveData @field) clientSecret: String
) extends ThirdPartyAuth
