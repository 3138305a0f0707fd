/*
 * Wraps named string metadata fields, the value MetadataCache stores per key.
 */
package com.quavenor.collector

case class MetadataMap(map: Map[String, String])
