/*
 * Keeps a set of string callbacks for each key. Callers register them with subscribe and read them
 * back with actionsFor. A set holds each callback value once, so subscribing the same function
 * value twice under one key stores it once.
 */
package com.quavenor.collector

import com.quavenor.util.log.Logging

import scala.collection.mutable

trait ConfigListenerManagement extends Logging {
  type Callback = String => Unit

  private val actions = new mutable.HashMap[String, mutable.Set[Callback]] with mutable.MultiMap[String, Callback]

  def subscribe(key: String)(action: Callback): Unit = actions.addBinding(key, action)

  /**
   * Returns an immutable copy of the key's callbacks, and an empty set for a key that has none.
   */
  def actionsFor(key: String): Set[Callback] = actions.getOrElse(key, Set.empty).toSet
}
