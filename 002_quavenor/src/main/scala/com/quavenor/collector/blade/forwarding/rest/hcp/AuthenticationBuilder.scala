package com.quavenor.collector.blade.forwarding.rest.hcp

import java.security.MessageDigest

import org.apache.commons.codec.binary.Base64

trait AuthenticationBuilder {

  def toString(array: Array[Byte]) = new String(array, "UTF-8")

  def toArray(string: String) = string.getBytes("UTF-8")

}

class HCPAuthenticationBuilder extends AuthenticationBuilder {
  /**
    * Hitachi Content Platform (HCP) uses Base64 for the user and an MD5 checksum for the password.
    */
  def calculate(user: String, password: String): String = {
    // Only the user is Base64-encoded; the password goes out as an MD5 hex digest, never in plain
    // form.
    val encodedUser = Base64.encodeBase64(toArray(user))
    val encodedPassHex = MessageDigest.getInstance("MD5").digest(toArray(password))
    // All 32 hex digits, leading zeros kept.
    val encodedPass = org.apache.commons.codec.binary.Hex.encodeHexString(encodedPassHex)
    "HCP " + toString(encodedUser) + ":" + encodedPass
  }

}

class BasicAuthAuthenticationBuilder extends AuthenticationBuilder {

  def calculate(user: String, password: String): String = {
    // Basic auth encodes "user:password" together as a single Base64 token.
    val userPass = s"$user:$password"
    val encodedUser = Base64.encodeBase64(toArray(userPass))
    "Basic " + toString(encodedUser)
  }

}
