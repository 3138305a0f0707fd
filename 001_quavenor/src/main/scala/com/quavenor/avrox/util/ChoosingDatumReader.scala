package com.quavenor.avrox.util

import org.apache.avro.Schema
import org.apache.avro.io.DatumReader
import org.apache.avro.specific.{SpecificData, SpecificDatumReader}

/**
 * Datum readers into generated Avro classes, with the model chosen from the reader schema (see ChoosingDatumWriter).
 */
object ChoosingDatumReader {
  def fastSpecificMigration[T](writerSchema: Schema): DatumReader[T] = fastSpecificMigration[T, T](writerSchema)

  /** Reads data written as type W with `writerSchema` into type R, migrated to `readerSchema` (default: the writer's). */
  def fastSpecificMigration[W, R](writerSchema: Schema, readerSchema: Schema = null): DatumReader[R] = {
    val reader = Option(readerSchema).getOrElse(writerSchema)
    new SpecificDatumReader[R](writerSchema, reader, SpecificData.getForSchema(reader))
  }
}
