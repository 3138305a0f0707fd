package com.quavenor.collector.canonical

/**
 * Indicates that a field contains one or more disallowed characters
 * @param badChars The list of disallowed characters found in the field whose name is displayed
 * @param fieldName The field name
 */
case class IllegalCharactersInField(badChars: List[String], fieldName: String) extends CollectorStoreValidationFailure
