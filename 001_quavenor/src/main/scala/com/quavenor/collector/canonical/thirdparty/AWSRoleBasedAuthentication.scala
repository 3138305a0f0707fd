/*
 * Holds the credentials for role-based access: a role ARN plus an optional region.
 */
package com.quavenor.collector.canonical.thirdparty

case class AWSRoleBasedAuthentication
(
  roleARN: String,
  region: Option[String]
) extends ThirdPartyAuth
