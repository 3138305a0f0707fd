package com.quavenor.collector.canonical.thirdparty

import com.quavenor.collector.canonical.{Password => SensitiveData}

import scala.annotation.meta.field

/**
 * Only accessToken carries the SensitiveData mark. code and refreshToken are plain fields, and all
 * but code default to None.
 */
case class OAuthAuthentication
(
  /* OAuth service code representing proof of authorization. */
  code: Option[String],
  /* OAuth service refresh token and access token. */
  refreshToken: Option[String] = None,
  @(SensitiveData @field) accessToken: Option[String] = None,
  /* Millisecond since the epoch when the current access token expires. */
  expiration: Option[Long] = None,
) extends ThirdPartyAuth
