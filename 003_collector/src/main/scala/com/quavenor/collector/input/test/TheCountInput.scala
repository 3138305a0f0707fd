/*
 * Test inputs that push a fixed number of counted values into the pipeline, optionally pausing
 * between them, and keep the current count as the position to save. The string input sends text
 * values, the metric input sends doubles and turns each one into three datapoints, and the cloud
 * input takes its postfix and id from download task details. Each loop stops early once running
 * turns false, and completed is set only when every value was sent.
 */
package com.quavenor.collector.input.test

import com.quavenor.collector.blade.Blade
import com.quavenor.collector.blade.test.TheCountBlade
import com.quavenor.collector.canonical.thirdparty.{CollectionTaskable, DownloadObjectTaskDetails, GlobalObjectKey}
import com.quavenor.collector.input.{MetricInput, StringInput}
import com.quavenor.receiver.metrics.MetricDatapoint
import com.quavenor.util.Util._
import java.util.UUID

class TheCountInput(val maxCount: Int, val postfix: String, val sleepTime: Int = 1, var idx: Int = 0, var blocking: Boolean = true,
                    var lastModified: Long = 0, var blade: Blade = new TheCountBlade(null), val id: String = UUID.randomUUID().toString) extends StringInput {
  override def inputId = id

  override def getPositionToSave = idx.toString

  initSavedPosition()

  override def name = "count %s %d times".format(postfix, maxCount)

  override def host = "localhost"

  override def category = "test"

  def safeRun: Unit = {
    for (i <- 0 until maxCount if running) {
      // The count is updated before the value is sent. With maxCount 3 it ends at 3, so completed
      // is true; if running drops after the first value it stays 1.
      idx = i + 1
      // For postfix "abc" this sends "0-abc", "1-abc" and so on.
      pipeline << "%d-%s".format(i, postfix)

      if (sleepTime > 0) {
        sleep(sleepTime)
      }
    }
    completed = idx == maxCount
  }

  override def blockEvents = blocking
}

class TheCountTripleMetricsInput(val maxCount: Int, val metricName: String, val sleepTime: Int = 1, var idx: Int = 0,
                       var blocking: Boolean = true, var lastModified: Long = 0,
                       var blade: Blade = new TheCountBlade(null), val id: String = UUID.randomUUID().toString)
  extends MetricInput[Double] {

  override def inputId = id

  initSavedPosition()

  override def getPositionToSave = idx.toString

  override def name = "count %s %d times with 1X, 2X and 3X".format(metricName, maxCount)

  override def host = "localhost"

  override def category = "test"

  /**
   * For dp 4.0 this gives 4, 8 and 12 under metricName, metricName-2X and metricName-3X.
   */
  override def getDataPoints(dp: Double): Set[MetricDatapoint] = Set(
    new MetricDatapoint(System.currentTimeMillis, Some(dp), "Count", String.valueOf(metricName), Map(), Map()),
    new MetricDatapoint(System.currentTimeMillis, Some(dp * 2), "Count", metricName + "-2X", Map(), Map()),
    new MetricDatapoint(System.currentTimeMillis, Some(dp * 3), "Count", metricName + "-3X", Map(), Map())
  )

  override def safeRun: Unit = {
    for (i <- 0 until maxCount if running) {
      idx = i + 1
      pipeline << i.toDouble

      if (sleepTime > 0) {
        sleep(sleepTime)
      }
    }
    completed = idx == maxCount
  }
}

/**
 * count and info.position, or "" when the position is None, become the parent's maxCount and
 * postfix.
 */
class TheCloudCountInput(cloudBlade: Blade, val info: DownloadObjectTaskDetails, index: Int, isBlocking: Boolean, override val sleepTime: Int, val count: Int)
  extends TheCountInput(count, info.position.getOrElse("")) with CollectionTaskable {

   def this(count: Int = 0,
            postfix: Option[String] = None,
            sleepTime: Int = 0,
            idx: Int = 0, blocking: Boolean = true,
            lastModified: Long = 0, id: String = UUID.randomUUID().toString,
            blade: Blade = new TheCountBlade(null),
            customerId: Long = 0, collectorId: Long = 0) = {

    this(blade,
         new DownloadObjectTaskDetails(
         new GlobalObjectKey(customerId, collectorId, id),
         lastModified,
         postfix),
      idx,
      blocking,
      sleepTime,
      count)
  }

  // These assignments run after the parent constructor, including its initSavedPosition call, has
  // finished.
  blade = cloudBlade
  idx = index
  blocking = isBlocking
  override val id = info.key.key

  /**
   * With count 0, safeRun sends nothing and still sets completed, since 0 equals 0.
   */
  def this(blade: Blade, info: DownloadObjectTaskDetails ) {
      this(blade, info, 0, true, 0, 0)
  }
}
