/*
 * Checks a resource's tags against per-namespace filters; with no filter list, or no filter for
 * the resource's namespace, the resource passes, since forall on None is true.
 */
package com.quavenor.collector.canonical.thirdparty

trait GenericTagFilters {
  val namespace: String
  val tags: List[TagKeyValuesPair]
}

object GenericTagFilters {
  def tagsMatched(resourceNamespace: String, resourceTags: Map[String, String], tagFilters: Option[List[GenericTagFilters]]): Boolean = {
    // Only the first filter whose namespace matches, ignoring case, is applied.
    tagFilters.flatMap(_.find(_.namespace.equalsIgnoreCase(resourceNamespace)))
    .forall { tagFilter =>
      toKeyValuesMap(tagFilter.tags)
      .forall { case (key, values) =>
        resourceTags.contains(key) && values.toSet.contains(resourceTags(key))
      }
    }
  }

  def toKeyValuesMap(tags: List[TagKeyValuesPair]): Map[String, List[String]] = {
    // Repeated tag names collapse, with toMap keeping the last pair's values.
    tags.map(t => t.name -> t.values).toMap
  }
}
