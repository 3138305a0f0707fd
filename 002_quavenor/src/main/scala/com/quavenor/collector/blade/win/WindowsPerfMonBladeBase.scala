/*
 * Defines a shared base for perf-mon blades, which hands Blade a OneThreadPerInputHandler. It
 * reads WMI query lists from JSON text with json4s and writes them back as name/query maps.
 * PerfmonFilterables supplies a Filterable that exposes a PerfMonEvent's result string and stores
 * an edited string in a copy of the event.
 */
package com.quavenor.collector.blade.win

import org.json4s._
import org.json4s.native.Serialization.read
import com.quavenor.collector.blade.BladeContext
import com.quavenor.collector.blade.Blade
import com.quavenor.collector.blade.OneThreadPerInputHandler
import com.quavenor.interchange.types.WMIQuery
import com.quavenor.collector.blade.Filterable
import com.quavenor.collector.blade.FilterableString

/**
 * Base class for Windows Performance Monitor blades.
 * @param context BladeContext provided by a Collector instance
 */
abstract class WindowsPerfMonBladeBase(context: BladeContext) extends Blade(context, new OneThreadPerInputHandler()) with PerfmonFilterables {
  implicit val formats = DefaultFormats

  /**
   * The text must be a JSON array of WMIQuery-shaped objects; json4s read throws on malformed
   * input.
   */
  protected def toWMIQueries(string: String): List[WMIQuery] = read[List[WMIQuery]](string)
  protected def toJsonMap(queries: List[WMIQuery]): List[Map[String, String]] = queries.map(query => Map("name" -> query.name, "query" -> query.query))
}

trait PerfmonFilterables {
  type T = PerfMonEvent
  implicit def filterable: Filterable[T] = new Filterable[T] {
    override def asFilterableString(t: T): FilterableString = new FilterableString(t.result)
    override def fromFilterableString(string: FilterableString, oldValue: T): T = oldValue.copy(result = string.string)
  }
}
