/*
 * Wraps a string in a case class so that keys compare and hash by value.
 */
package com.quavenor.collector

case class MetadataKey(key: String)
