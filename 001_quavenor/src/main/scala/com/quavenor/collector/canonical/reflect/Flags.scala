/*
 * Sealed flag objects select serialization and deserialization options, wrapped in immutable sets
 * that answer membership when applied to a flag. Flags holds preset combinations built through the
 * varargs companions.
 */
package com.quavenor.collector.canonical.reflect

object Flags {
  val FullSerialization = SerializationFlagSet(WithMethods)
  /**
   * Empty, so every flag query on it returns false.
   */
  val SystemSerialization = SerializationFlagSet()
  val UserSerialization = SerializationFlagSet(MaskPasswords, HideInternalFields, WithMethods)

  val FullDeserialization = DeserializationFlagSet()
  val UserDeserialization = DeserializationFlagSet(SkipInternalFields, SkipMaskedPasswords)
}

sealed trait SerializationFlag
case object WithMethods extends SerializationFlag
case object MaskPasswords extends SerializationFlag
case object HideInternalFields extends SerializationFlag

case class SerializationFlagSet(set: Set[SerializationFlag] = Set.empty) {
  def apply(flag: SerializationFlag) = set contains flag
}

object SerializationFlagSet {
  /**
   * Duplicates collapse: SerializationFlagSet(WithMethods, WithMethods) holds one flag.
   */
  def apply(flags: SerializationFlag*): SerializationFlagSet = SerializationFlagSet(flags.toSet)
}

sealed trait DeserializationFlag
case object SkipInternalFields extends DeserializationFlag
case object SkipMaskedPasswords extends DeserializationFlag

case class DeserializationFlagSet(set: Set[DeserializationFlag] = Set.empty) {
  def apply(flag: DeserializationFlag) = set contains flag
}

object DeserializationFlagSet {
  /**
   * Same varargs-to-set conversion as for serialization flags.
   */
  def apply(flags: DeserializationFlag*): DeserializationFlagSet = DeserializationFlagSet(flags.toSet)
}
