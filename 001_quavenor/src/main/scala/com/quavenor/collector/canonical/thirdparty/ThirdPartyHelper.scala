/*
 * Field-less auth and path cases for third-party sources that need neither credentials nor a path.
 */
package com.quavenor.collector.canonical.thirdparty

case class NoAuthentication() extends ThirdPartyAuth
case class NoPathExpression() extends ThirdPartyPath
