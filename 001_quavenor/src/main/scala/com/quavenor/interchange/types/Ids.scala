package com.quavenor.interchange.types

import com.quavenor.util.Util.parseHex
import com.quavenor.util.types.HexId

/**
 * Ids as com.quavenor.util.types.HexId describes; a source id in a token is parsed back from its hex form.
 */
final case class SourceId(id: Long) extends AnyVal with HexId

object SourceId {
  /** Parses the hex form that toString gives. */
  def apply(hex: String): SourceId = SourceId(parseHex(hex))
  implicit def fromLong(id: Long): SourceId = SourceId(id)
  implicit def toLong(id: SourceId): Long = id.id
}

final case class CollectorId(id: Long) extends AnyVal with HexId

object CollectorId {
  /** Parses the hex form that toString gives. */
  def apply(hex: String): CollectorId = CollectorId(parseHex(hex))
  implicit def fromLong(id: Long): CollectorId = CollectorId(id)
  implicit def toLong(id: CollectorId): Long = id.id
}

final case class DataForwardSinkId(id: Long) extends AnyVal with HexId

object DataForwardSinkId {
  implicit def fromLong(id: Long): DataForwardSinkId = DataForwardSinkId(id)
  implicit def toLong(id: DataForwardSinkId): Long = id.id
}

final case class SourceSchemaId(id: Long) extends AnyVal with HexId

object SourceSchemaId {
  implicit def fromLong(id: Long): SourceSchemaId = SourceSchemaId(id)
  implicit def toLong(id: SourceSchemaId): Long = id.id
}

final case class BudgetId(id: Long) extends AnyVal with HexId

object BudgetId {
  implicit def fromLong(id: Long): BudgetId = BudgetId(id)
  implicit def toLong(id: BudgetId): Long = id.id
}
