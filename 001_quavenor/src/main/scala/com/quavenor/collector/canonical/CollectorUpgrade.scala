/*
 * Models a request to upgrade one collector from one CollectorVersion to another, recording the
 * requesting user, a numeric status and the request time; the companion objects supply placeholder
 * defaults for an upgrade whose id and time have not yet been set.
 */
package com.quavenor.collector.canonical

import java.util.Date

import com.quavenor.interchange.types.CollectorId
import com.quavenor.util.Util.formatHex
import com.quavenor.util.collector.CollectorVersion
import com.quavenor.util.types.UserId

object CollectorUpgrade {
  /**
   * Sentinel id, used as the CollectorUpgrade default until a real id is supplied.
   */
  val UndefinedUpgradeId = UpgradeId(-1L)
  /**
   * Epoch-zero Date, used as the default requestTime.
   */
  val UndefinedReceiptTime = new Date(0L)
}

case class UpgradeStep[T](from: T, to: T)

case class CollectorUpgrade(id: UpgradeId = CollectorUpgrade.UndefinedUpgradeId,
                            collectorId: CollectorId,
                            requestUserId: UserId,
                            fromVersion: CollectorVersion,
                            toVersion: CollectorVersion,
                            upgradeStatus: CollectorUpgradeStatus,
                            requestTime: Date = CollectorUpgrade.UndefinedReceiptTime,
                            description: Option[String] = None)

object CollectorUpgradeStatus {
  /**
   * Statuses wrap plain Ints, so codes not listed here, such as 4 or 5, can still be built
   * directly.
   */
  val NotStarted = CollectorUpgradeStatus(-1)
  val Started    = CollectorUpgradeStatus(1)
  val Succeeded  = CollectorUpgradeStatus(2)
  val Failed     = CollectorUpgradeStatus(3)
  val Notified   = CollectorUpgradeStatus(6)
}

case class CollectorUpgradeStatus(id: Int)

final case class UpgradeId(id: Long) extends AnyVal {
  /**
   * Rendering goes through formatHex instead of the case class default of UpgradeId(...).
   */
  override def toString = formatHex(id)
}
