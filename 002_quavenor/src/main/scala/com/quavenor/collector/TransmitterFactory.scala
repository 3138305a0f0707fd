/*
 * Builds baseTransmitter once at construction, before implementing classes initialize their own
 * fields.
 */
package com.quavenor.collector

import org.digitalresearch.avrox.messaging.Transmitter

trait TransmitterFactory {

  def createTransmitter():Transmitter
  val baseTransmitter = createTransmitter()

}
