/*
 * Pairs a list of budget records with one integer message size.
 */
package com.quavenor.collector.input

case class BudgetInfoWithMessageSize(budgetInfo: List[BudgetInfo], messageSize: Int)
