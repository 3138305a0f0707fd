/*
 * Maps MetricDatapoint to and from the Avro record MetricDatapointAvro, and that record to and
 * from Avro binary bytes. Overloaded toAvro and fromAvro pairs cover the whole record, its
 * optional value (a flag plus a number) and its tag maps (lists of key/value records). toByteArray
 * converts first and then writes with the shared writer, while fromByteArray reads with the shared
 * reader and then converts back.
 */
package com.quavenor.receiver.metrics

import java.io.ByteArrayOutputStream

import com.quavenor.interchange.collector.v1.{MetricDatapointAvro, MetricTagAvro, MetricValueAvro}
import com.quavenor.avrox.util.{ChoosingDatumReader, ChoosingDatumWriter}
import org.apache.avro.io.{DecoderFactory, EncoderFactory}

import scala.jdk.CollectionConverters._
import scala.collection.immutable.HashMap

object MetricDatapointAvroConverter {

  val SumoMetricV1 = "SumoMetricV1"
  /**
   * Built once from the record's schema and reused by every toByteArray call; the reader below
   * serves fromByteArray the same way.
   */
  val writer = ChoosingDatumWriter.fastSpecificMigration[MetricDatapointAvro, MetricDatapointAvro](
    MetricDatapointAvro.SCHEMA$)
  val reader = ChoosingDatumReader.fastSpecificMigration[MetricDatapointAvro, MetricDatapointAvro](
    MetricDatapointAvro.SCHEMA$)

  def fromAvro(avroMetricDatapoint: MetricDatapointAvro): MetricDatapoint = {
    val name = avroMetricDatapoint.getName.toString
    val value = fromAvro(avroMetricDatapoint.getValue)
    val timestamp = avroMetricDatapoint.getTimestamp
    val units = avroMetricDatapoint.getUnits.toString
    val dimensions = fromAvro(avroMetricDatapoint.getDimensions)
    val metadata = fromAvro(avroMetricDatapoint.getMetadata)
    MetricDatapoint(timestamp, value, units, name, dimensions, metadata)
  }

  def toAvro(metricDatapoint: MetricDatapoint): MetricDatapointAvro = {
    val avroMetricDatapoint = new MetricDatapointAvro()
    avroMetricDatapoint.setName(metricDatapoint.name)
    avroMetricDatapoint.setUnits(metricDatapoint.units)
    avroMetricDatapoint.setValue(toAvro(metricDatapoint.average))
    avroMetricDatapoint.setTimestamp(metricDatapoint.timestamp)
    avroMetricDatapoint.setDimensions(toAvro(metricDatapoint.dimensions).asJava)
    avroMetricDatapoint.setMetadata(toAvro(metricDatapoint.metadata).asJava)
    avroMetricDatapoint
  }

  def fromAvro(metricValueAvro: MetricValueAvro): Option[Double] =
    if (metricValueAvro.getIsDefined) {
      Some(metricValueAvro.getValue)
    } else {
      None
    }

  /**
   * None is stored as flag false with a placeholder of 0.0, and Some(3.5) as true with 3.5, so the
   * flag keeps Some(0.0) apart from None.
   */
  def toAvro(value: Option[Double]): MetricValueAvro = {
    val metricValueAvro = new MetricValueAvro()
    val nonOptValue = value.getOrElse(0.0)
    metricValueAvro.setIsDefined(value.isDefined)
    metricValueAvro.setValue(nonOptValue)
    metricValueAvro
  }

  def fromAvro(metricTags: java.util.List[MetricTagAvro]): Map[String, String] = {
    val builder = HashMap.newBuilder[String, String]
    builder.sizeHint(metricTags.size)
    var i = 0
    // This is an indexed loop over the Java list; a repeated key keeps the later value, and an
    // empty list gives an empty map.
    while (i < metricTags.size) {
      val f = metricTags.get(i)
      builder += (f.getTagKey.toString -> f.getTagValue.toString)
      i += 1
    }
    builder.result
  }

  def toAvro(tags: Map[String, String]): Seq[MetricTagAvro] = {
    // The order of the resulting tags follows the map's iteration order, not the order in which
    // they were added.
    tags.map(f => {
      val avroTag = new MetricTagAvro()
      avroTag.setTagKey(f._1)
      avroTag.setTagValue(f._2)
      avroTag
    }).toSeq
  }

  def toByteArray(metricDatapoint: MetricDatapoint): Array[Byte] = {
    val out = new ByteArrayOutputStream(80)
    // The direct encoder writes straight into out without buffering, so the bytes are complete
    // without a flush; 80 is only the starting capacity.
    val encoder = EncoderFactory.get().directBinaryEncoder(out, null)
    writer.write(toAvro(metricDatapoint), encoder)
    out.toByteArray
  }

  def fromByteArray(byteArray: Array[Byte]): MetricDatapoint = {
    val decoder = DecoderFactory.get.binaryDecoder(byteArray, null)
    // Passing null makes the reader allocate a new record instead of reusing one.
    val metricDatapointAvro: MetricDatapointAvro = reader.read(null, decoder)
    fromAvro(metricDatapointAvro)
  }
}
