/*
 * Declares marker annotations that bind a source class to a collector type and flag members as
 * internal, password or excluded. The aliases target the underlying fields.
 */
package com.quavenor.collector.canonical

import scala.annotation.meta.field
import scala.annotation.ClassfileAnnotation

class ForCollector(collectorClass: Class[_ <: Collector]) extends ClassfileAnnotation

class Internal extends ClassfileAnnotation

class Password extends ClassfileAnnotation

class Excluded extends ClassfileAnnotation

object Annotations {
  type InternalField = Internal @field
  type PasswordField = Password @field
  type ExcludedField = Excluded @field
}
