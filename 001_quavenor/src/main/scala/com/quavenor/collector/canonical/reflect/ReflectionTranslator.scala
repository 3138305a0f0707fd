package com.quavenor.collector.canonical.reflect

import com.quavenor.collector.canonical.Source
import com.quavenor.util.log.Logging
import com.quavenor.util.macros.{SourcePropertyName, SourcePropertyNameTranslator}

/**
 * The ReflectionTranslator is a {{{SourcePropertyNameTranslator}}} that translates
 * property names of a given {{{Class[_ <: Source]}}} into {{{SourcePropertyName}}}s.
 *
 * @param clazz The Class[_ <: Source] whose property names are translated.
 */

class ReflectionTranslator(clazz: Class[_ <: Source]) extends SourcePropertyNameTranslator with Logging {
  /**
   * Translate a String into a SourcePropertyName
   * @param name The String to be translated.
   * @return The resulting SourcePropertyName.
   */
  override def translate(name: String): SourcePropertyName = {
    // Nothing is cached here; every call asks SourceReflectionHelper again for this property of
    // clazz.
    val result = SourceReflectionHelper.getSourceProperty(clazz, name)

    // One debug line per translated name.
    debug(s"translated $name to $result")

    result
  }
}
