/*
 * Fixes T to String and supplies a string Filterable; each call builds a new instance.
 */
package com.quavenor.collector.blade

import com.quavenor.collector.input.StringConvertibleImplement

trait StringMessages {
  type T = String

  implicit def filterable: Filterable[String] = {
    new LogFilterable(new StringConvertibleImplement {})
  }
}
