/*
 * Zoom auth holding a single secret token, with Password applied to its backing field through
 * @field.
 */
package com.quavenor.collector.canonical.thirdparty

import com.quavenor.collector.canonical.Password

import scala.annotation.meta.field

case class ZoomAuthentication(
  @(Password @field) secretToken: String
  ) extends ThirdPartyAuth
