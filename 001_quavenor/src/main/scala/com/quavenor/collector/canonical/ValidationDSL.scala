/*
 * Adds orElse to Unit blocks and Booleans, yielding a ValidationNel that holds either Unit or one
 * failure.
 */
package com.quavenor.collector.canonical

import com.quavenor.util.validation.ValidationNel
import com.quavenor.util.validation.ValidationNel._

object ValidationDSL {

  implicit class RichUnit(unit: => Unit) {
    // Runs the block; any exception it throws turns into the given failure
    def orElse(failure: => CollectorStoreValidationFailure): ValidationNel[CollectorStoreValidationFailure, Unit] = {
      try {
        unit
        ().successNel
      } catch {
        // Only Exception subclasses are caught, so other Throwables still propagate.
        case _: Exception => failure.failureNel
      }

    }
  }

  implicit class RichBoolean(boolean: Boolean) {
    def orElse(failure: => CollectorStoreValidationFailure): ValidationNel[CollectorStoreValidationFailure, Unit] = {
      if (boolean) {
        ().successNel
      } else {
        // The failure parameter is by-name, so it is built only when the check fails.
        failure.failureNel
      }
    }
  }

}
