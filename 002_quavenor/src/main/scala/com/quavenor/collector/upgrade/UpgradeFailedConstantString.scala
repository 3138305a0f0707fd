/*
 * Holds the message text used when an upgrade pre-check fails.
 */
package com.quavenor.collector.upgrade

object UpgradeFailedConstantString {
  val preCheckFailed = "Upgrade pre-check failed"
}
