/*
 * Pairs an ARN string with a success flag.
 */
package com.quavenor.collector.canonical.thirdparty

case class SnsTopicOrSubscriptionArn(isSuccess:Boolean,arn: String)
