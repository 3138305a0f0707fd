/*
 * Source variant that pairs overridden contents with a java.io.File, shaped like SyncSource.
 */
package com.quavenor.scala.collector

import java.io.File

case class NonSyncSource(override val contents: String, file: File) extends CollectorSource
