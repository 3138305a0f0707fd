/*
 * The marker trait extended by every path variant.
 */
package com.quavenor.collector.canonical.thirdparty

trait ThirdPartyPath
