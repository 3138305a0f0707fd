/*
 * Describes one budget's id, usage status and action type; the budget type defaults to daily
 * volume when a caller leaves it out.
 */
package com.quavenor.collector.input

import com.quavenor.budget.BudgetType.BudgetType
import com.quavenor.budget.BudgetType
import com.quavenor.budget.BudgetActionType.BudgetActionType
import com.quavenor.budget.BudgetUsageStatus.BudgetUsageStatus
import com.quavenor.interchange.types.BudgetId

case class BudgetInfo(budgetId: BudgetId,
                      budgetStatus: BudgetUsageStatus,
                      budgetActionType: BudgetActionType,
                      budgetType: BudgetType = BudgetType.DailyVolume)
