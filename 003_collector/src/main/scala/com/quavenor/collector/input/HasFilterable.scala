/*
 * Supplies an implicit filterable instance for T and reads collector metadata from a T.
 */
package com.quavenor.collector.input

import com.quavenor.collector.blade.Filterable

trait HasFilterable[T] {
  implicit def filterable: Filterable[T]

  def metaData(data: T): com.quavenor.interchange.collector.v1.CollectorMetadata
}
