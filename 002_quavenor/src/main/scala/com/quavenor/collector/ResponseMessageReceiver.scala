/*
 * Passes each dispatched batch of buffers to the consumer inside the processor's
 * execMessageHandler, and on stop shuts down that processor's thread pool executor.
 */
package com.quavenor.collector

import java.nio.ByteBuffer
import org.digitalresearch.avrox.messaging._
import com.quavenor.util.log.Logging

class ResponseMessageReceiver(consumer:Consumer, transmitter:ReceiverPiggybackTransmitter) extends TransmitterReceiver(consumer, transmitter) with Logging {

  var responseMessageProcessor = new ProtocolMessageExecutors("ResponseMessageReceiver")

  override def stop() {
    responseMessageProcessor.threadPool.getExecutorService.shutdown()
  }

  override def dispatch(buffers:java.util.List[ByteBuffer]) {
    responseMessageProcessor.execMessageHandler {
      super.consumer.consume(buffers)
    }
  }

}
