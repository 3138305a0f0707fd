package com.quavenor.collector.blade.sigar

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8

import com.quavenor.receiver.metrics.DatapointSerializer
import com.quavenor.testkit.CollectorRun
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class SystemStatsSourceTest {

  @Test def sendsTheSelectedHostMetricsEachIntervalAndTheMatchedProcesssMetrics(): Unit = {
    val sleeper = new ProcessBuilder("sleep", "4242.5").start()
    val run = new CollectorRun(
      """{"api.version": "v1", "sources": [{"sourceType": "SystemStats", "name": "host", "interval": 2000,
        | "metrics": ["Mem_Total", "CPU_User"],
        | "processMetrics": [{"processMatcher": {"name": "sleep", "arguments": "sleep 4242\\.5"}, "metrics": ["Proc_RSSize"]}]}]}""".stripMargin,
      Map("config.retriever.pulse" -> "1000")) // the same sources come with each getConfig: the input runs on at its interval
    def datapoints(name: String) = run.lines.map(DatapointSerializer.metricFromJson).filter(_.name == name)
    try {
      run.start()
      run.await("four memory totals")(_ => datapoints("Mem_Total").size >= 4)
      val memTotal = FileUtils.readLines(new File("/proc/meminfo"), UTF_8).asScala.find(_.startsWith("MemTotal:")).get
        .split("\\s+")(1).toLong * 1024
      val mem = datapoints("Mem_Total")
      mem.foreach(d => assertEquals(Some(memTotal.toDouble), d.average))
      val times = mem.map(_.timestamp).sorted.tail // Sigar's first CPU reading waits half a second
      times.zip(times.tail).foreach { case (a, b) => assertTrue(b - a >= 1800 && b - a <= 2600, s"interval ${b - a} ms") }
      assertTrue(datapoints("CPU_User").size >= 2)
      assertEquals(Set("Mem_Total", "CPU_User", "Proc_RSSize"), run.lines.map(DatapointSerializer.metricFromJson(_).name).toSet)

      run.await("the sleeping process's resident size")(_ => datapoints("Proc_RSSize").nonEmpty)
      val rss = datapoints("Proc_RSSize").head
      assertEquals("sleep", rss.dimensions("name"))
      val statm = FileUtils.readFileToString(new File(s"/proc/${sleeper.pid}/statm"), UTF_8).trim.split(" ")(1).toLong
      assertEquals(Some(statm * 4096.0), rss.average) // the page size of this machine's architecture
    } finally {
      run.close()
      sleeper.destroy()
    }
  }
}
