/*
 * Pairs a message of any type with a count of its units.
 */
package com.quavenor.collector.input

case class MessageUnit[T](message: T, numUnits: Int)
