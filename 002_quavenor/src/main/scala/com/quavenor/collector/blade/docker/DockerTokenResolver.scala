/*
 * Builds the token context for one container by taking the system resolver's scopes and adding
 * "container", "label" and "env" scopes, all computed once at construction.
 */
package com.quavenor.collector.blade.docker

import com.quavenor.collector.token.{SystemTokenResolver, TokenResolver}

import scala.collection.mutable

class DockerTokenResolver(val container: DockerContainer) extends TokenResolver {

  private val systemTokenResolver = new SystemTokenResolver
  private val scopes: Map[String, mutable.Map[String, String]] = {
    var map = systemTokenResolver.getContext

    val containerMap: mutable.Map[String, String] = mutable.Map.empty
    // Short IDs are the first 12 characters, and the image ID has "sha256:" removed first, so
    // "sha256:0123456789abcd…" gives "0123456789ab".
    containerMap("ID") = container.id.take(12)
    containerMap("FullID") = container.id
    containerMap("Name") = container.name
    containerMap("ImageID") = container.imageId.replace("sha256:", "").take(12)
    containerMap("ImageFullID") = container.imageId.replace("sha256:", "")
    containerMap("ImageName") = container.imageName
    // Adding a key to the immutable map replaces any system scope with the same name.
    map = map + ("container" -> containerMap)

    map = map + ("label" -> container.label)

    map = map + ("env" -> container.env)

    map
  }

  override def getContext: Map[String, mutable.Map[String, String]] = scopes
}
