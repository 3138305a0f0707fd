package com.quavenor.util.io

import scala.language.implicitConversions

/** Sizes in bytes, written as `1.MB` or `5 GB` (binary units: 1 MB = 1024 * 1024 bytes). */
object SizeConstants {

  class Size(val n: Int) extends AnyVal {
    def MB: Long = n * 1024L * 1024L
    def GB: Long = n * 1024L * 1024L * 1024L
  }

  implicit def wrapIntToSize(n: Int): Size = new Size(n)
}
