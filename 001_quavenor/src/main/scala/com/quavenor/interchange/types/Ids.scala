package com.quavenor.interchange.types

/**
 * Ids are value classes, so json4s reads and writes them as bare numbers. They print as
 * 16-digit hex (a source id in a token is parsed back from it) and convert implicitly from and
 * to Long.
 */
final case class SourceId(id: Long) extends AnyVal {
  override def toString: String = f"$id%016X"
}

object SourceId {
  /** Parses the hex form that toString gives. */
  def apply(hex: String): SourceId = SourceId(java.lang.Long.parseUnsignedLong(hex, 16))
  implicit def fromLong(id: Long): SourceId = SourceId(id)
  implicit def toLong(id: SourceId): Long = id.id
}

final case class CollectorId(id: Long) extends AnyVal {
  override def toString: String = f"$id%016X"
}

object CollectorId {
  /** Parses the hex form that toString gives. */
  def apply(hex: String): CollectorId = CollectorId(java.lang.Long.parseUnsignedLong(hex, 16))
  implicit def fromLong(id: Long): CollectorId = CollectorId(id)
  implicit def toLong(id: CollectorId): Long = id.id
}

final case class DataForwardSinkId(id: Long) extends AnyVal {
  override def toString: String = f"$id%016X"
}

object DataForwardSinkId {
  implicit def fromLong(id: Long): DataForwardSinkId = DataForwardSinkId(id)
  implicit def toLong(id: DataForwardSinkId): Long = id.id
}

final case class SourceSchemaId(id: Long) extends AnyVal {
  override def toString: String = f"$id%016X"
}

object SourceSchemaId {
  implicit def fromLong(id: Long): SourceSchemaId = SourceSchemaId(id)
  implicit def toLong(id: SourceSchemaId): Long = id.id
}

final case class BudgetId(id: Long) extends AnyVal {
  override def toString: String = f"$id%016X"
}

object BudgetId {
  implicit def fromLong(id: Long): BudgetId = BudgetId(id)
  implicit def toLong(id: BudgetId): Long = id.id
}
