/*
 * The three quota enforcement levels, declared as Disabled, ReportOnly and Enabled, so their ids
 * run from 0 to 2.
 */
package com.quavenor.interchange.collector.quota

object QuotaEnforcementMode extends Enumeration {

  type QuotaEnforcerStatus = Value

  val Disabled: QuotaEnforcementMode.Value = Value

  val ReportOnly: QuotaEnforcementMode.Value = Value

  val Enabled: QuotaEnforcementMode.Value = Value

}
