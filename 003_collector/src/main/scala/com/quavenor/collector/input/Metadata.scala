package com.quavenor.collector.input

import com.quavenor.interchange.collector.v1.CollectorMetadata

/**
 * Builds collector metadata from a host, a category and a name.
 */
object Metadata {
  /**
   * Every call returns a new CollectorMetadata instance.
   */
  def apply(host: String, category: CharSequence, name: String): CollectorMetadata = {
    val source = new CollectorMetadata()
    source.setHost(host)
    source.setCategory(category)
    source.setName(name)
    source
  }
}
