/*
 * Aliases FieldRefAnnotation with the @field meta-annotation so it targets backing fields.
 */
package com.quavenor.collector.canonical.reflect

import scala.annotation.meta.field

object FieldRef {

  type FieldRef = FieldRefAnnotation @field
}
