/*
 * Authentication built from project, key, client and auth or certificate URL fields; only
 * private_key carries the SensitiveData annotation, which @field places on the field.
 */
package com.quavenor.collector.canonical.thirdparty

import com.quavenor.collector.canonical.{Password => SensitiveData}

import scala.annotation.meta.field

case class service_account
(
  project_id: String,
  private_key_id: String,
  @(SensitiveData @field) private_key: String,
  client_email: String,
  client_id: String,
  auth_uri: String,
  token_uri: String,
  auth_provider_x509_cert_url: String,
  client_x509_cert_url: String
) extends ThirdPartyAuth
