/*
 * Holds one named event data entry whose text may be absent.
 */
package com.quavenor.collector.blade.win

case class Data(content: Option[String], Name: String)
