package com.quavenor.util.macros

/**
 * Converts a field value between its canonical form (apply) and its serialized form (unapply).
 * Null stays null; subclasses override applySafe/unapplySafe (identity by default), or
 * apply/unapply themselves to treat null differently. Made reflectively: needs a no-arg constructor.
 */
abstract class Converter {
  def apply(any: Any): Any = if (any == null) null else applySafe(any)

  def unapply(any: Any): Any = if (any == null) null else unapplySafe(any)

  protected def applySafe(any: Any): Any = any

  protected def unapplySafe(any: Any): Any = any
}
