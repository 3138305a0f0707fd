package com.quavenor.collector.input

/**
 * A multiline string input that reads a file or stream; it is not suspended unless a subclass says
 * so. Its category is empty unless the blade sets one.
 */
trait LogFileInput extends MultilineStringInput {

  def category: String = ""

  def suspended: Boolean = false
}
