package com.quavenor.util.pipeline

/**
 * A processor that gathers In items into piles it sends on as Out; inName and outName name the two.
 */
trait GenericPiler[In, Out] extends Processor[In, Out] {
  def inName: String
  def outName: String
}
