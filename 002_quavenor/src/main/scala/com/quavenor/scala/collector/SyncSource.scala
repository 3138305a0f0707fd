/*
 * Source variant that pairs contents with a File. Only its type sets it apart from NonSyncSource.
 */
package com.quavenor.scala.collector

import java.io.File

case class SyncSource(override val contents: String, file: File) extends CollectorSource
