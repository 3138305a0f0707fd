package com.quavenor.collector.canonical

/**
 * Two filters with the same name and regexp compare equal.
 */
case class ExcludeFilter(name: String, regexp: String) extends Filter
