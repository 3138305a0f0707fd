/*
 * Wraps a single string in a case class with value-based equality.
 */
package com.quavenor.collector.blade

case class FilterableString(string: String)
