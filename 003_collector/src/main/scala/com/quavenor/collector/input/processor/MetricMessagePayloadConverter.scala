/*
 * Converts each input message in a group into one collector message per data point that the
 * MetricInput extracts, serializes each data point with the Avro converter as its payload, and
 * sends the flattened result downstream as a single MessageGroup.
 */
package com.quavenor.collector.input.processor

import com.quavenor.collector.input.{CollectorMessageWrapper, MessageGroup, MessageWithPosition, MetricInput}
import com.quavenor.interchange.collector.v1.CollectorMessage
import com.quavenor.receiver.metrics.MetricDatapointAvroConverter
import com.quavenor.receiver.metrics.MetricDatapointAvroConverter._
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{Processor, Wire}
import java.nio.ByteBuffer

class MetricMessagePayloadConverter[T](input: MetricInput[T]) extends Processor[List[MessageWithPosition[T]], MessageGroup] with Logging {

  override def process(in: Wire[List[MessageWithPosition[T]]], group: List[MessageWithPosition[T]], outs: Seq[Wire[MessageGroup]]) {
    send(MessageGroup(group.flatMap((s) => createMessages(s))))
  }

  private def createMessages(s: MessageWithPosition[T]) = {
    // Every message built from the same input shares that input's timestamp, metadata and
    // position, so an input with three data points yields three wrappers.
    input.getDataPoints(s.message) map { dataPoint =>
      val message = new CollectorMessage
      message.setMessageTime(input.getTimestamp(s.message))
      message.setEncoding(SumoMetricV1)
      message.setFormat(SumoMetricV1)
      val bytes = MetricDatapointAvroConverter.toByteArray(dataPoint)
      message.setPayloadSize(bytes.length)
      message.setPayload(ByteBuffer.wrap(bytes))
      message.setMetadata(input.metaData(s.message))
      CollectorMessageWrapper(message, s.position)
    }
  }
}
