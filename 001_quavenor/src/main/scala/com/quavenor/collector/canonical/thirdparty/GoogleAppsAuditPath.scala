/*
 * Third-party path that names one Google Apps audit application as a plain string.
 */
package com.quavenor.collector.canonical.thirdparty

case class GoogleAppsAuditPath(
    application: String
) extends ThirdPartyPath
