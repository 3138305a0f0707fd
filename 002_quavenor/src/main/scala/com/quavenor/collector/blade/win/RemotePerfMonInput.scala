/*
 * Describes a performance-monitor input read from a remote Windows host through a DCOM WMI session
 * built from its host, domain and credentials. Equality and hashing both cover every connection
 * field, the interval and the query list.
 */
package com.quavenor.collector.blade.win

import com.quavenor.collector.blade.Blade
import com.quavenor.interchange.types.WMIQuery
import org.apache.commons.lang3.builder.HashCodeBuilder

class RemotePerfMonInput(blade: Blade
  , val hostname: String
  , val domain: String
  , val username: String
  , val password: String
  , interval: Long
  , queries: List[WMIQuery]
  ) extends AbstractPerfMonInput(blade, interval, queries) {
  /**
   * Both remotehost and host return the configured hostname.
   */
  override def remotehost: String = hostname

  /**
   * Inputs are equal only when all four connection fields, the interval and the query list match,
   * so a changed password alone gives a distinct input.
   */
  override def equals(that: Any) = {
    that match {
      case perf: RemotePerfMonInput => {
        hostname == perf.hostname &&
          domain == perf.domain &&
          username == perf.username &&
          password == perf.password &&
          interval == perf.interval &&
          queries == perf.queries
      }
      case _ => false
    }
  }

  override def hashCode() = {
    val hashBuilder = new HashCodeBuilder()
    hashBuilder.append(hostname)
      .append(domain)
      .append(username)
      .append(password)
      .append(interval)

    // Queries are appended in list order, which agrees with the order-sensitive List comparison in
    // equals.
    queries.foreach(query => hashBuilder.append(query))

    hashBuilder.toHashCode
  }

  override def host: String = hostname

  override def createWMISession() =
    WMISessionDCOM(hostname, domain, username, password)
}
