/*
 * Tracks per-key bans in a Guava cache that expires entries blockedInMs after they are written, or
 * never when it is negative. RateLimitBlocker adds per-key attempt counting: recordAction creates
 * a FixedRateLimiter on a key's first attempt and bans the key once the limiter stops allowing
 * actions. It then drops the counter, so counting restarts after the ban. A queue in arrival order
 * caps the number of counted keys at maxSize.
 */
package com.quavenor.collector.util

import java.util.concurrent.{ConcurrentLinkedQueue, ConcurrentHashMap, TimeUnit}
import scala.jdk.CollectionConverters._

import com.google.common.cache.CacheBuilder
import com.quavenor.util.rateLimiter.{FixedRateLimiter, RateLimiter}

trait Blocker[K] {
  def blockedInMs: Long

  def isBlocked(key: K): Boolean

  def block(key: K)

  def unblock(key: K)

  def blockedKeys: Iterable[K]
}

class FixedBanTimeBlocker[K](
      val blockedInMs: Long
    ) extends Blocker[K] {

  protected val bannedIds = {
    val builder = if (blockedInMs >= 0)
      CacheBuilder.newBuilder().expireAfterWrite(blockedInMs, TimeUnit.MILLISECONDS)
    else CacheBuilder.newBuilder()
    builder.build[K, Boolean]()
  }

  /**
   * getIfPresent returns null for absent or expired keys, hence the Option wrap.
   */
  override def isBlocked(key: K): Boolean = Option(bannedIds.getIfPresent(key)).isDefined

  override def block(key: K) {
    bannedIds.put(key, true)
  }

  override def unblock(key: K) {
    bannedIds.invalidate(key)
  }

  override def blockedKeys: Iterable[K] = bannedIds.asMap().keySet().asScala
}

class RateLimitBlocker[K](
      val maxAttempts: Int,
      val durationInMs: Long,
      val initialMaxAttempts: Int,
      val maxSize: Int,
      override val blockedInMs: Long) extends FixedBanTimeBlocker[K](blockedInMs) {

  def this(maxAttempts: Int,
           durationInMs: Long,
           maxSize: Int,
           blockedInMs: Long) = this (maxAttempts, durationInMs, maxAttempts, maxSize, blockedInMs)

  private val rateLimiters = new ConcurrentHashMap[K, RateLimiter]()
  private val blockerQueue = new ConcurrentLinkedQueue[K]()

  /**
   * Records an attempt for a key. Blocks the key when the number of attempts
   * exceeds the allowed count in a given time duration.
   */
  def recordAction(key: K) {
    synchronized {
      // Attempts from a banned key are ignored, neither counted nor extending the ban.
      if (!isBlocked(key)) {
        if (!rateLimiters.containsKey(key)) {
          // Evicts the oldest counted keys first; with maxSize 2 and a, b tracked, a new key c
          // drops a's counter.
          while (blockerQueue.size() >= maxSize) {
            val rateLimitersHead = blockerQueue.poll()
            rateLimiters.remove(rateLimitersHead)
          }
          rateLimiters.put(key, new FixedRateLimiter(maxAttempts, durationInMs, initialMaxAttempts))
          blockerQueue.offer(key)
        }

        val rateLimiter = rateLimiters.get(key)

        rateLimiter.recordAction()

        if (!rateLimiter.isActionAllowed) {
          block(key)
          rateLimiters.remove(key)
          blockerQueue.remove(key)
        }
      }
    }
  }

  /**
   * Get the number of actions made so far by a key. Returns 0 if the key is
   * unknown. Returns -1 if the key is blocked.
   */
  def actionCount(key: K): Int = {
    synchronized {
      if (isBlocked(key)) -1
      else {
        if (rateLimiters.containsKey(key)) {
          rateLimiters.get(key).actionCount
        } else 0
      }
    }
  }

  /**
   * Did we start to count the failed attempts ?
   */
  def existInRateLimiter(key: K) = rateLimiters.containsKey(key)

  override def unblock(key: K) {
    synchronized {
      // Also clears the counter, so an unblocked key starts counting from zero.
      rateLimiters.remove(key)
      blockerQueue.remove(key)
      super.unblock(key)
    }
  }
}
