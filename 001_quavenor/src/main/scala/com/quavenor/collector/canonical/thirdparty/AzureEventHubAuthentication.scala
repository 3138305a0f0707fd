/*
 * Holds a shared access policy name and key; only the key carries the SensitiveData annotation,
 * which @field places on the underlying field.
 */
package com.quavenor.collector.canonical.thirdparty

import com.quavenor.collector.canonical.{Password => SensitiveData}

import scala.annotation.meta.field

case class AzureEventHubAuthentication
(
  sharedAccessPolicyName: String,
  @(SensitiveData @field) sharedAccessPolicyKey: String
) extends ThirdPartyAuth
