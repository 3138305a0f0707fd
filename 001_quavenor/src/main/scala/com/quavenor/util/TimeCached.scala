package com.quavenor.util

/**
 * A value fetched on first use and reused for ttlMs milliseconds, then fetched again on the next
 * use. forceUpdate fetches anew at once. A failed fetch throws to the caller and caches nothing.
 */
class TimeCached[T](fetch: () => T, ttlMs: Long) {
  private var value: Option[T] = None
  private var expiresAt = 0L

  def apply(): T = synchronized {
    value match {
      case Some(v) if System.currentTimeMillis() < expiresAt => v
      case _ => forceUpdate()
    }
  }

  def forceUpdate(): T = synchronized {
    value = None
    val v = fetch()
    value = Some(v)
    expiresAt = System.currentTimeMillis() + ttlMs
    v
  }
}

object TimeCached {
  def apply[T](fetch: => T, ttlMs: Long): TimeCached[T] = new TimeCached[T](() => fetch, ttlMs)
}
