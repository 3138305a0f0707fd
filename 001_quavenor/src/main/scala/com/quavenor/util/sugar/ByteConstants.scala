package com.quavenor.util.sugar

/** Byte counts, written as `4.megabytes` or `512 kilobytes` (binary units: 1 kilobyte = 1024 bytes). */
object ByteConstants {

  val MegaByte: Long = 1024L * 1024L

  implicit class ByteIntWrapper(val n: Int) extends AnyVal {
    def kilobytes: Long = n * 1024L
    def megabyte: Long = n * MegaByte
    def megabytes: Long = n * MegaByte
  }
}
