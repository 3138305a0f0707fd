/*
 * Defines a performance-monitor input that gets its WMI session from a new local COM session; all
 * other behaviour comes from AbstractPerfMonInput.
 */
package com.quavenor.collector.blade.win

import com.quavenor.collector.blade._
import com.quavenor.interchange.types.WMIQuery
import com.quavenor.util.time.TimeSource
import org.apache.commons.lang3.builder.HashCodeBuilder

class LocalPerfMonInput(blade: Blade,
                        interval: Long,
                        queries: List[WMIQuery])
  extends AbstractPerfMonInput(blade, interval, queries) with TimeSource {

  // construct local WMI session
  override def createWMISession(): WMISessionCOM = {
    WMISessionCOM()
  }

  /**
   * Equality looks only at interval and query list and ignores the blade.
   */
  override def equals(that: Any): Boolean = that match {
    case that: LocalPerfMonInput =>
      this.interval == that.interval && this.queries == that.queries
    case _ => false
  }
  
  /**
   * The hash covers only the queries, so inputs that are equal always hash alike.
   */
  override def hashCode(): Int = {
    val hashBuilder = new HashCodeBuilder()
    queries.foreach { hashBuilder.append(_) }
    hashBuilder.toHashCode
  }
}
