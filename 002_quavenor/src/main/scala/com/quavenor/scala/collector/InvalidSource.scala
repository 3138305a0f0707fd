/*
 * Source variant that carries only a reason and keeps the inherited empty contents.
 */
package com.quavenor.scala.collector

case class InvalidSource(reason: String) extends CollectorSource
