/*
 * Keeps the parsing flag, the single format and the format list together as one rejected
 * combination.
 */
package com.quavenor.collector.canonical

case class InvalidTimestampSettings(timestampParsing: Boolean,
                                    timestampFormat: Option[String],
                                    timestampFormats: List[TimestampFormat]) extends CollectorStoreValidationFailure
