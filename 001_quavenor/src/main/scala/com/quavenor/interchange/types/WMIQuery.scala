/*
 * Checks WMI queries for a basic SELECT-FROM shape and reports the text of every query that fails.
 */
package com.quavenor.interchange.types

import com.quavenor.collector.canonical._
import com.quavenor.collector.canonical.ValidationDSL._
import com.quavenor.util.validation._

case class WMIQuery(name: String, query: String)

object WMIQuery {
  def validate(wmiQueries: List[WMIQuery]): ValidationNel[CollectorStoreValidationFailure, Unit] = {
    // Matching is on the whole upper-cased string, so "select * from t" passes but "SELECT*FROM t"
    // fails because the spaces are required.
    val badQueries = wmiQueries.filterNot(_.query.toUpperCase.matches("SELECT .* FROM .*"))
    badQueries.isEmpty.orElse(new InvalidWMIQueries(badQueries.map(_.query)))
  }
}
