/*
 * Enumerates the five filter kinds, one per Filter subclass.
 */
package com.quavenor.collector.canonical

object FilterType extends Enumeration {
  type FilterType = Value
  val Exclude, Include, Hash, Mask, Forward = Value
}
