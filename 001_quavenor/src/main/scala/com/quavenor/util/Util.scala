package com.quavenor.util

/** Small shared helpers. */
object Util {

  /** Does nothing; marks a branch that deliberately ignores its case. */
  def noop(): Unit = ()

  /** Thread.sleep: an interrupt ends it with InterruptedException. */
  def sleep(ms: Long): Unit = Thread.sleep(ms)

  /** Sleeps, and returns early without an exception if interrupted (the interrupt is swallowed). */
  def sleepQuietly(ms: Long): Unit =
    try Thread.sleep(ms) catch { case _: InterruptedException => () }

  /** 16 zero-padded upper-case hex digits, as ids are shown. */
  def formatHex(id: Long): String = "%016X".format(id)

  /** Reads back formatHex (all 64 bits, so ids with the top bit set round-trip). */
  def parseHex(hex: String): Long = java.lang.Long.parseUnsignedLong(hex, 16)

  def asString(bytes: Array[Byte], encoding: String): String = new String(bytes, encoding)
}
