package com.quavenor.collector.canonical

/**
 * Equality and hashing use both name and regexp, so duplicates match.
 */
case class IncludeFilter(name: String, regexp: String) extends Filter
