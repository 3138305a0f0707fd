/*
 * Declares a CollectorSource with no fields, so every EmptySource() instance compares equal.
 */
package com.quavenor.scala.collector

case class EmptySource() extends CollectorSource
