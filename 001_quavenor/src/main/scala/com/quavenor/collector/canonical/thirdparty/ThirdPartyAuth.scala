/*
 * The marker trait extended by every authentication variant.
 */
package com.quavenor.collector.canonical.thirdparty

trait ThirdPartyAuth
