/*
 * Creates CommonsHTTPTransmitter instances from the constructor's URLs, registration manager,
 * control object and compression flags, any of which may be left at its null or true default.
 */
package com.quavenor.scala.collector

import com.quavenor.collector.ReceiverUrls
import com.quavenor.collector.TransmitterFactory
import com.quavenor.collector.auth.CollectorRegistrationManager
import com.quavenor.collector.state.CollectorControl
import org.digitalresearch.avrox.messaging.Receiver
import org.digitalresearch.avrox.messaging.Transmitter

class CommonHttpTransmitterFactory(receiverUrl: ReceiverUrls = null,
    registrationManager: CollectorRegistrationManager = null,
    collectorControl: CollectorControl = null,
    compressRequests: Boolean = true,
    acceptResponseEncoding: Boolean = true) extends TransmitterFactory {

  /**
   * This is read only when a transmitter is created, so setting it later leaves transmitters
   * already made unchanged.
   */
  private[collector] var piggyBackReceiver: Receiver = null

  def createTransmitter(): Transmitter = {
    // Each call builds a fresh transmitter, and nothing is cached or shared between them.
    val transmitter = new CommonsHTTPTransmitter(receiverUrl, registrationManager, collectorControl, compressRequests, acceptResponseEncoding)
    if (piggyBackReceiver != null) transmitter.responseMessageReceiver = piggyBackReceiver
    transmitter
  }
}
