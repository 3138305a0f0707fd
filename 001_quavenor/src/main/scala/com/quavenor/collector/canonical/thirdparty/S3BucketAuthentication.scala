/*
 * Holds an AWS id, key and optional region; only awsKey carries the SensitiveData annotation,
 * which @field places on the field.
 */
package com.quavenor.collector.canonical.thirdparty

import com.quavenor.collector.canonical.{Password => SensitiveData}

import scala.annotation.meta.field

case class S3BucketAuthentication
(
  awsId: String,
  @(SensitiveData @field) awsKey: String,
  region: Option[String]
) extends ThirdPartyAuth
