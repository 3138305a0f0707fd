package com.quavenor.collector.canonical.json

import com.quavenor.collector.canonical.Source
import com.quavenor.collector.canonical.UniversalSource
import com.quavenor.collector.canonical.reflect._
import com.quavenor.collector.canonical.util.CollectorPasswordUtils
import com.quavenor.util.Util
import org.json4s._
import org.json4s.native.JsonMethods._

object UniversalSourceSerializerUtil {

  /**
    * Masks passwords if mask-passwords flag is on.
    */
  def maskUniversalSourcePasswords(
      config: JValue,
      passwordFields: List[String],
      serializationFlags: SerializationFlagSet
    ) = {

    if (serializationFlags(MaskPasswords)) {
      processPasswords(config, passwordFields) { password => CollectorPasswordUtils.MaskedPassword }
    } else {
      config
    }
  }

  /**
    * If there are masked passwords that an existing source is using, we copy those old values.
    */
  def skipMaskedUniversalSourcePasswords(
      newSource: UniversalSource,
      oldSource: UniversalSource,
      deserializationFlags: DeserializationFlagSet
    ): Source = {

    if (deserializationFlags(SkipMaskedPasswords)) {
      val passwordFields = oldSource.passwordFields
      var newConfigJson = parse(newSource.config)
      val oldConfigJson = parse(oldSource.config)

      passwordFields.foreach { field =>
        // A field name matching at several depths gives an object of matches, not a JString, so it
        // is never restored.
        val value = newConfigJson \\ field
        if (value == JString(CollectorPasswordUtils.MaskedPassword)) {
          newConfigJson = newConfigJson transformField {
            // Every field with this name, at any depth, takes the old value.
            case JField(name, value) if name == field => JField(field, oldConfigJson \\ field)
          }
        }
      }
      // The stored config is rewritten compactly, whatever its earlier layout.
      newSource.copy(config = compact(render(newConfigJson)))
    } else {
      newSource
    }
  }

  /**
    * Replaces the string value of each listed password field with the result of `process`.
    */
  def processPasswords(config: JValue, passwordFields: List[String])(process: String => String) = {
    var processedConfig = config
    passwordFields.foreach { field =>
      // A name matching at several places gives an object of its matches; each string value under
      // the name is processed.
      processedConfig \\ field match {
        case _: JString | JObject(_ :: _) =>
          processedConfig = (processedConfig transformField {
            case JField(name, JString(password)) if name == field => JField(field, JString(process(password)))
          }).asInstanceOf[JObject]
        case _ => Util.noop()
      }
    }
    processedConfig
  }
}
