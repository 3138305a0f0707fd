/*
 * Wraps a collector message with optional input position and budget data; by default it has
 * neither and is marked as holding only static fields.
 */
package com.quavenor.collector.input

import com.quavenor.interchange.collector.v1.CollectorMessage

case class CollectorMessageWrapper(
                                    message: CollectorMessage,
                                    position: Option[InputPosition] = None,
                                    budgetInfoWithMessageSize: Option[BudgetInfoWithMessageSize] = None,
                                    containsStaticFieldsOnly: Boolean = true)
