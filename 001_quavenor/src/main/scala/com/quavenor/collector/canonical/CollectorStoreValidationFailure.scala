/*
 * Lists the ways a collector store validation can fail, each as a case class or object under one
 * trait. Most carry the rejected input, such as a cron string, charset name, bucket name or
 * region, as a plain String. Several take no arguments and name only the kind of failure. The
 * trait is not sealed, so pattern matches over it get no exhaustiveness check. These are the
 * values the orElse helpers in ValidationDSL put into a failed ValidationNel.
 */
package com.quavenor.collector.canonical

/**
 * The result of a failed validation attempt
 */
trait CollectorStoreValidationFailure

/**
 * Carries the property name as a plain String, unlike MissingProperty, which takes a
 * SourcePropertyName.
 */
case class MissingBaseProperties(propertyName: String) extends CollectorStoreValidationFailure

case class InvalidCronExpression(badCron: String) extends CollectorStoreValidationFailure

case class InvalidCharsetName(badCharset: String) extends CollectorStoreValidationFailure

case class InvalidCollectorType(unknownTypeMessage: String) extends CollectorStoreValidationFailure

case class InvalidContentType(badContentType: String) extends CollectorStoreValidationFailure

case class InvalidMetricNames(invalidMetricNames: String) extends CollectorStoreValidationFailure

case class InvalidPortNumber(invalidPortNumber: String) extends CollectorStoreValidationFailure

case class InvalidTimestampFormat(badFormat: String) extends CollectorStoreValidationFailure

case class InvalidMultiLineRegex(badRegex: String) extends CollectorStoreValidationFailure

case class InvalidPathExpression(pathExpression: String) extends CollectorStoreValidationFailure

case class InvalidSourceType(badSourceType: String) extends CollectorStoreValidationFailure

case class InvalidSourceName(badName: String) extends CollectorStoreValidationFailure

case class InvalidEtwChannels(invalidChannelNames: String) extends CollectorStoreValidationFailure

/**
 * With no fields, every EmptyEtwChannels value equals every other, and NoEtwChannels behaves the
 * same way, so the two differ only by type.
 */
case class EmptyEtwChannels() extends CollectorStoreValidationFailure

case class NoEtwChannels() extends CollectorStoreValidationFailure

case class InvalidS3PrefixExpression() extends CollectorStoreValidationFailure

case class DenyListNotEmptyForDomainControllerMode() extends CollectorStoreValidationFailure

case class InvalidThirdPartyRef() extends CollectorStoreValidationFailure

/**
 * These S3 failures hold only the bucket name, so their type alone tells them apart.
 */
case class S3ObjectsNotReadable(bucketName: String) extends CollectorStoreValidationFailure

case class S3BucketNotFound(bucketName: String) extends CollectorStoreValidationFailure

case class S3BucketNotReadable(bucketName: String) extends CollectorStoreValidationFailure

case class BadAWSCreds() extends CollectorStoreValidationFailure

case class AWSBadEndPoint(region: String) extends CollectorStoreValidationFailure

case class AWSPermissionDeniedForAPI(apiName: String) extends CollectorStoreValidationFailure

case class UnknownAmazonServiceException(errorCode: String) extends CollectorStoreValidationFailure

case class BadAwsMetadataNamespace() extends CollectorStoreValidationFailure

case class EmptyField(fieldName: String) extends CollectorStoreValidationFailure

case class InvalidIAMRole(errorCode: String) extends CollectorStoreValidationFailure
