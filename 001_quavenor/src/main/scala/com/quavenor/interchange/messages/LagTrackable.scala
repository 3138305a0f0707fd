package com.quavenor.interchange.messages

/**
 * A message whose processing lag is measured from the time it was received, per trackable id.
 */
trait LagTrackable[Id] {
  def trackableId: Id

  def receiptTimeForLag: Long
}
