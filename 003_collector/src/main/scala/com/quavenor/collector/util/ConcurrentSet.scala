package com.quavenor.collector.util

import java.util.concurrent.ConcurrentHashMap

/**
 * A set that threads may add to, clear and walk at the same time; foreach sees the elements present
 * while it runs.
 */
class ConcurrentSet[T] {
  private val elements = ConcurrentHashMap.newKeySet[T]()

  def +=(element: T): this.type = {
    elements.add(element)
    this
  }

  def clear(): Unit = elements.clear()

  def foreach[U](f: T => U): Unit = elements.forEach(element => f(element))
}
