/*
 * Sample source whose optional field carries the Password annotation, which @field places on the
 * generated field.
 */
package com.quavenor.collector.canonical.reflect.samples

import com.quavenor.collector.canonical._

import scala.annotation.meta.field

case class TestSourceWithOptionPassword(
  override val base: SourceBaseProperties,
  @(Password @field) anOptionalPassword: Option[String] = None)
  extends Source(base) {
  def this() = this(null)
}

object TestSourceWithOptionPassword {
  /**
   * Holds the annotated parameter's name as a string.
   */
  val OptionalPassword = "anOptionalPassword"
}
