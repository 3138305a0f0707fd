/*
 * Declares how a ScriptSource is serialized as six chained field specs, and defines the converter
 * that its commands field uses. MultiEntrySequenceToListConverter turns a MultiEntrySequence into
 * a List of its strings and turns a List back into a MultiEntrySequence.
 */
package com.quavenor.collector.canonical.avro.blueprints

import com.quavenor.collector.canonical.ScriptSource
import com.quavenor.collector.canonical.reflect.SourceRef
import com.quavenor.collector.canonical.reflect.blueprints.StaticSourceSerializationBlueprint
import com.quavenor.collector.canonical.reflect.converters.{LongToOptionConverter, StringToFileOptionConverter, StringToOptionConverter}
import com.quavenor.util.macros._

@SourceRef(canonicalClass = classOf[ScriptSource])
class ScriptSourceAvroBlueprint extends StaticSourceSerializationBlueprint {
  type S = ScriptSource

  /**
   * commands is the only field here whose converter is defined in this file, and it is passed the
   * dotted string "script.command".
   */
  override def createFieldBlueprints(source: ScriptSource) = {
    "extension".use[StringToOptionConverter] ~
    "scriptFile".use[StringToFileOptionConverter]("file") ~
    "workingDir".use[StringToFileOptionConverter] ~
    "commands".use[MultiEntrySequenceToListConverter]("script.command") ~
    "script".use[StringToOptionConverter] ~
    "timeout".use[LongToOptionConverter]
  }
}

case class MultiEntrySequence(seq: Seq[String])

class MultiEntrySequenceToListConverter extends Converter {
  /**
   * The cast is unchecked, so any input that is not a MultiEntrySequence throws
   * ClassCastException; MultiEntrySequence(Seq("a", "b")) yields List("a", "b").
   */
  override protected def applySafe(any: scala.Any) = {
    val value = any.asInstanceOf[MultiEntrySequence]

    value.seq.toList
  }

  /**
   * Each element is turned into a string with toString, so List(1, 2) gives
   * MultiEntrySequence(Seq("1", "2")); a non-List input throws ClassCastException.
   */
  override protected def unapplySafe(any: scala.Any) = {
    val value = any.asInstanceOf[List[_]]

    MultiEntrySequence(value.map(_.toString))
  }
}
