package com.quavenor.avrox.util

import org.apache.avro.Schema
import org.apache.avro.io.DatumWriter
import org.apache.avro.specific.{SpecificData, SpecificDatumWriter}

/**
 * Datum writers for generated Avro classes. The model is chosen from the schema: the generated class's own
 * model when the schema names one, else the default specific model.
 */
object ChoosingDatumWriter {
  def fastSpecificMigration[T](schema: Schema): DatumWriter[T] = fastSpecificMigration[T, T](schema)

  /** Writes data of type T as `schema`'s type W (the same type at every call site); `model` overrides the chosen one. */
  def fastSpecificMigration[T, W](schema: Schema, model: SpecificData = null): DatumWriter[T] =
    new SpecificDatumWriter[T](schema, Option(model).getOrElse(SpecificData.getForSchema(schema)))
}
