/*
 * Defines a one-string annotation, plus an alias that meta-targets it onto the generated field.
 */
package com.quavenor.collector.installer

import scala.annotation.meta
import scala.annotation.Annotation
import scala.annotation.ClassfileAnnotation

case class Install4JAnnotation(arg: String) extends Annotation with ClassfileAnnotation

object Install4JAnnotation {
  /**
   * Without the meta.field target, a Scala annotation on a constructor val would stay on the
   * parameter only.
   */
  type Install4JOption = Install4JAnnotation @meta.field
}
