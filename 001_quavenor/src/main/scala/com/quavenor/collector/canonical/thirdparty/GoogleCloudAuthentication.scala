/*
 * Authentication carried as a list of GoogleCloudValidationDoc entries.
 */
package com.quavenor.collector.canonical.thirdparty

case class GoogleCloudAuthentication
(
  validations: List[GoogleCloudValidationDoc]
) extends ThirdPartyAuth
