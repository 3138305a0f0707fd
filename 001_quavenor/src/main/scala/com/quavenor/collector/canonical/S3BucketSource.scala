/*
 * Configuration for a hosted-collector S3 bucket source, holding a key pair, bucket name, path
 * expression and a scan interval that defaults to five minutes in milliseconds.
 */
package com.quavenor.collector.canonical

import com.quavenor.util.time.TimeConstants._

import scala.annotation.meta.field

@ForCollector(collectorClass = classOf[HostedCollector])
case class S3BucketSource(override val base: SourceBaseProperties,
                          keyId: String,
                          @(Password @field) secretKey: String,
                          bucketName: String,
                          pathExpression: String,
                          scanInterval: Long = 5.minutesAsMs) extends Source(base) {
  def this() = this(null, null, null, null, null)

  @Excluded
  def isAWSEagleSource: Boolean = {
    // The category is upper-cased first, so "aws-eagle" matches; a missing category becomes an
    // empty string and gives false.
    Set("AWS_EAGLE", "AWS-EAGLE").contains(category.getOrElse("").toUpperCase)
  }
}
