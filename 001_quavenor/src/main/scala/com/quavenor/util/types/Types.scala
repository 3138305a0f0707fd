package com.quavenor.util.types

import com.quavenor.util.Util.formatHex

import scala.annotation.StaticAnnotation

/**
 * Ids are value classes, so json4s reads and writes them as bare numbers. They print as
 * 16-digit hex (formatHex) and convert implicitly from and to Long.
 */
trait HexId extends Any {
  def id: Long

  override def toString: String = formatHex(id)
}

final case class CustomerId(id: Long) extends AnyVal with HexId

object CustomerId {
  implicit def fromLong(id: Long): CustomerId = CustomerId(id)
  implicit def toLong(id: CustomerId): Long = id.id
}

final case class UserId(id: Long) extends AnyVal with HexId

object UserId {
  implicit def fromLong(id: Long): UserId = UserId(id)
  implicit def toLong(id: UserId): Long = id.id
}

/**
 * The revision of a stored object; inc gives the next one.
 */
final case class Version(id: Long) extends AnyVal {
  def inc: Version = Version(id + 1)
  override def toString: String = id.toString
}

object Version {
  implicit def fromLong(id: Long): Version = Version(id)
  implicit def toLong(version: Version): Long = version.id
}

case class Metadata(createdAt: Long, createdBy: UserId, modifiedAt: Long, modifiedBy: UserId)

case class BaseObjectProperties[Id](id: Option[Id], metadata: Option[Metadata] = None)

/**
 * An object whose id and metadata live in its base properties.
 */
trait BaseObjectGeneric[Id] {
  def base: BaseObjectProperties[Id]

  def id: Option[Id] = base.id
}

/**
 * A secret; toString never shows it. Also usable as a marker annotation on password fields.
 */
final case class Password(password: String) extends StaticAnnotation {
  def this() = this(null)
  override def toString: String = "Password(****)"
}

/**
 * A pair of longs ordered by the first, then the second.
 */
final case class LongLong(high: Long, low: Long) extends Ordered[LongLong] {
  override def compare(that: LongLong): Int = {
    val first = java.lang.Long.compare(high, that.high)
    if (first != 0) first else java.lang.Long.compare(low, that.low)
  }
}
