/*
 * A path variant with a bucket and path expression, an optional SNS ARN result marked with the
 * Internal field annotation, and an optional versioned-API flag.
 */
package com.quavenor.collector.canonical.thirdparty

import com.quavenor.collector.canonical.Internal

import scala.annotation.meta.field

case class S3BucketPathExpression
(
  bucketName: String,
  pathExpression: String,
  @(Internal @field) snsTopicOrSubscriptionArn: Option[SnsTopicOrSubscriptionArn] = None,
  useVersionedApi: Option[Boolean] = None,
) extends ThirdPartyPath
