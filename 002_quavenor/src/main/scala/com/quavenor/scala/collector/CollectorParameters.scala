/*
 * Bundles the settings for registering one collector into a single immutable value. Seven of them
 * must be given, and the rest default to None or false, so callers pass only what they need.
 */
package com.quavenor.scala.collector

import com.quavenor.interchange.collector.SyncMode

case class CollectorParameters(
  alias: String,
  credentials: CollectorRegistrationCredentials,
  name: String,
  ephemeral: Boolean,
  clobber: Boolean,
  sources: CollectorSource,
  syncMode: SyncMode.Value,
  hostName: Option[String] = None,
  timeZone: Option[String] = None,
  category: Option[String] = None,
  targetCPU: Option[String] = None,
  description: Option[String] = None,
  skipAccessKeyRemoval: Boolean = false,
  fields: Option[String] = None,
  retry: Boolean = false,
  restForwardMetadata: Option[String] = None
) {
  /**
   * Builds a bracketed key=value summary that leaves out alias and sources. Credentials appear
   * through their own toString.
   */
  override def toString =
    s"[name=${name}, credentials=${credentials}, syncMode=${syncMode}, " +
    s"ephemeral=${ephemeral}, clobber=${clobber}, " +
    s"hostName=${hostName}, timeZone=${timeZone}, category=${category}, " +
    s"targetCPU=${targetCPU}, " +
    s"description=${description}, skipAccessKeyRemoval=${skipAccessKeyRemoval}, fields=${fields}, " +
    s"retry=$retry, restForwardMetadata=$restForwardMetadata]"
}
