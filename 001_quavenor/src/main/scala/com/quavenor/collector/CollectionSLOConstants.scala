/*
 * Names the collection SLO metric keys and wraps a block so that its outcome reaches a
 * caller-supplied callback. The callback gets true on success. When the block throws, the callback
 * gets the negation of shouldReportFailure, so rejected exceptions still count as success. The
 * original exception is always rethrown.
 */
package com.quavenor.collector

import com.quavenor.util.types.CustomerId

object CollectionSLOConstants {
  val ot_collector_registration = "ot_collection_registration"
  val collector_registration = "collection_registration"
  val s3_collection_latency = "s3_collection_latency"
  val logs_accepted = "logs_accepted"
  val metrics_accepted = "metrics_accepted"
  val no_data_loss = "no_data_loss"
  val traces_accepted = "traces_accepted"
}

trait CollectionSLOReporterHelper {
  def withSLOReporting[T](sloReportFunc: Boolean => Unit, shouldReportFailure: Exception => Boolean)(fn: => T): T = {
    try {
      val result = fn
      sloReportFunc(true)
      result
    } catch {
      case ex: Exception => {
        // if true, report as success; otherwise, report as failure
        sloReportFunc(!shouldReportFailure(ex))
        throw ex
      }
    }
  }

  /**
   * customerIdOpt stays by-name when passed to the callback, so it is evaluated only if the
   * callback forces it, after fn has finished.
   */
  def withCustomerSLOReporting[T](sloReportFunc: (Boolean, => Option[CustomerId]) => Unit, shouldReportFailure: Exception => Boolean, customerIdOpt: => Option[CustomerId])(fn: => T): T = {
    try {
      val result = fn
      sloReportFunc(true, customerIdOpt)
      result
    } catch {
      case ex: Exception => {
        // if true, report as success; otherwise, report as failure
        sloReportFunc(!shouldReportFailure(ex), customerIdOpt)
        throw ex
      }
    }
  }
}
