package com.quavenor.collector.blade.wildcard

import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.zip.GZIPOutputStream

import com.quavenor.testkit.CollectorRun
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.compress.archivers.tar.{TarArchiveEntry, TarArchiveOutputStream}
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

/** Local file sources through the program's start; one collector run serves the first four tests. */
@TestInstance(Lifecycle.PER_CLASS)
class LocalFileSourceTest {
  private val logs = Files.createTempDirectory("local-file-source").toFile
  private def dir(name: String) = { val d = new File(logs, name); d.mkdirs(); d }
  private def write(file: File, text: String, append: Boolean = false): Unit = FileUtils.writeStringToFile(file, text, UTF_8, append)
  private def source(name: String, path: String, extra: String = "") =
    s"""{"sourceType":"LocalFile","name":"$name","pathExpression":"$path"$extra}"""
  private def sources(all: String*) = s"""{"api.version":"v1","sources":[${all.mkString(",")}]}"""
  private def ours(prefix: String)(lines: Seq[String]) = lines.filter(_.startsWith(prefix))

  private val big = "wc a1 " + "x" * 2048 // longer than the fingerprint, as most rotated logs are
  private val (wc, filters, multi, regex, packed) = (dir("wc"), dir("filters"), dir("multi"), dir("regex"), dir("packed"))
  private val run = new CollectorRun(sources(
    source("wildcard", s"$wc/*.log*"),
    source("filters", s"$filters/*.log", ""","multiLineProcessing":false,"filters":[
      {"filterType":"Include","name":"in","regexp":"flt keep.*"},
      {"filterType":"Exclude","name":"out","regexp":".*DEBUG.*"},
      {"filterType":"Mask","name":"secret","regexp":"password=(\\S+)","mask":"***"},
      {"filterType":"Hash","name":"user","regexp":"user=(\\w+)"}]"""),
    source("multiline", s"$multi/*.log"),
    source("boundary", s"$regex/*.log", ""","multiLineBoundaryRegex":"ml2 BEGIN.*""""),
    source("packed", s"$packed/*")),
    collectorProperties = Map("block.gz.files" -> "false"))

  @BeforeAll def startCollector(): Unit = {
    write(new File(wc, "a.log"), big + "\n")
    write(new File(wc, "b.log"), "wc b1\n")
    write(new File(wc, "b.txt"), "wc not matching\n")
    write(new File(filters, "app.log"), "flt keep INFO password=hunter2 user=alice\nflt keep DEBUG noisy\nflt drop INFO other\nflt keep end\n")
    write(new File(multi, "app.log"), "2024-05-01 10:00:00 ERROR ml1 failed\njava.lang.IllegalStateException: boom\n" +
      "\tat a.b.C.d(C.java:1)\n\tat a.b.C.e(C.java:2)\n2024-05-01 10:00:01 INFO ml1 next\n2024-05-01 10:00:02 INFO ml1 last\n")
    write(new File(regex, "app.log"), "ml2 BEGIN one\n  detail a\nml2 BEGIN two\n  detail b\n  detail c\nml2 BEGIN three\n")
    val gz = new GZIPOutputStream(new FileOutputStream(new File(packed, "plain.log.gz")))
    try gz.write("gz plain 1\ngz plain 2\n".getBytes(UTF_8)) finally gz.close()
    val tar = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(new File(packed, "bundle.tar.gz"))))
    try Seq("x.log" -> "gz tar x1\ngz tar x2\n", "y.log" -> "gz tar y1\n").foreach { case (name, text) =>
      val entry = new TarArchiveEntry(name)
      entry.setSize(text.length)
      tar.putArchiveEntry(entry)
      tar.write(text.getBytes(UTF_8))
      tar.closeArchiveEntry()
    } finally tar.close()
    run.start()
  }

  @AfterAll def close(): Unit = { run.close(); FileUtils.deleteQuietly(logs) }

  @Test def wildcardReadsEveryMatchingFileANewOneAndARotatedOne(): Unit = {
    run.await("the files present at start")(l => l.contains(big) && l.contains("wc b1"))
    write(new File(wc, "c.log"), "wc c1\n")
    write(new File(wc, "b.log"), "wc b2\n", append = true)
    write(new File(wc, "a.log"), "wc a2\n", append = true)
    Files.move(new File(wc, "a.log").toPath, new File(wc, "a.log.1").toPath)
    write(new File(wc, "a.log"), "wc a3 after rotation\n")
    val lines = run.await("the new and the rotated file")(l => Seq("wc c1", "wc b2", "wc a2", "wc a3 after rotation").forall(l.contains))
    assertEquals(Seq(big, "wc a2", "wc a3 after rotation", "wc b1", "wc b2", "wc c1"), ours("wc ")(lines).sorted)
  }

  // piles go out on several send workers, so messages from one file may arrive out of order
  @Test def includeExcludeMaskAndHashFilters(): Unit = {
    val lines = run.await("the filtered file's two kept lines")(ours("flt ")(_).size >= 2)
    assertEquals(Seq(s"flt keep INFO password=*** user=${DigestUtils.md5Hex("alice")}", "flt keep end"), ours("flt ")(lines).sorted)
    assertFalse(lines.exists(_.contains("hunter2")))
  }

  @Test def multilineJoinsAStackTraceAndSplitsAtTheBoundaryRegex(): Unit = {
    val lines = run.await("the stack trace and the regex-bounded messages")(l =>
      Seq("ml1 next", "ml2 BEGIN one", "ml2 BEGIN two").forall(m => l.exists(_.contains(m))))
    assertEquals(Seq("2024-05-01 10:00:00 ERROR ml1 failed\\njava.lang.IllegalStateException: boom\\n\tat a.b.C.d(C.java:1)" +
      "\\n\tat a.b.C.e(C.java:2)"), ours("2024-05-01 10:00:00")(lines))
    assertEquals(Seq("ml2 BEGIN one\\n  detail a", "ml2 BEGIN two\\n  detail b\\n  detail c"),
      ours("ml2 BEGIN ")(lines).filterNot(_.startsWith("ml2 BEGIN three")).sorted)
  }

  @Test def gzAndTarGzFilesAreRead(): Unit = {
    val lines = run.await("the compressed files")(ours("gz ")(_).size == 5)
    assertEquals(Seq("gz plain 1", "gz plain 2", "gz tar x1", "gz tar x2", "gz tar y1"), ours("gz ")(lines).sorted)
  }

  @Test def resumesAfterARestartAndARemovedSourceStops(): Unit = {
    val (kept, dropped) = (dir("kept"), dir("dropped"))
    write(new File(kept, "k.log"), "rs kept 1\n")
    write(new File(dropped, "d.log"), "rs dropped 1\n")
    val both = sources(source("kept", s"$kept/*.log"), source("dropped", s"$dropped/*.log"))
    // a longer scan interval: a small file that grew while stopped is the same file if it changed within five intervals
    val restart = new CollectorRun(both, Map("config.retriever.pulse" -> "1000", "local.file.scan.interval.ms" -> "4000"),
      Map("syncSources" -> "sources.json"))
    val blades = new File(restart.home, "config/blades")
    try {
      restart.start()
      restart.await("both sources")(l => l.contains("rs kept 1") && l.contains("rs dropped 1"))
      restart.stop()
      write(new File(kept, "k.log"), "rs kept 2\n", append = true)
      restart.start()
      restart.await("the line written while stopped")(_.contains("rs kept 2"))

      write(new File(restart.home, "sources.json"), sources(source("kept", s"$kept/*.log")))
      restart.awaitThat("the removed source's blade file to go")(blades.list().count(n => n.matches("\\w+\\.json")) == 1)
      write(new File(dropped, "d.log"), "rs dropped 2\n", append = true)
      write(new File(kept, "k.log"), "rs kept 3\n", append = true)
      restart.await("the kept source's line")(_.contains("rs kept 3"))
      Thread.sleep(3000)
      assertEquals(Seq("rs dropped 1", "rs kept 1", "rs kept 2", "rs kept 3"), ours("rs ")(restart.lines).sorted)
    } finally restart.close()
  }

  /** A periodic blade save that fails (its folder is missing) does not end the later saves. */
  @Test def aFailedPeriodicBladeSaveDoesNotStopLaterSaves(): Unit = {
    val top = Files.createTempDirectory("blade-saves").toFile
    val scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor()
    val context = new com.quavenor.collector.blade.LocalBladeContext
    context.setScheduledExecutor(scheduler)
    val bm = new com.quavenor.collector.blade.LocalBladeManager(context)
    val repository = new File(new File(top, "config"), "blades") // its parent is missing, so the first saves fail
    bm.setLocalBladeRepository(repository)
    try {
      bm.start
      Thread.sleep(2500)
      new File(top, "config").mkdir()
      Thread.sleep(2500)
      assertTrue(repository.isDirectory, "a later periodic save created the blade repository")
    } finally {
      bm.stop
      scheduler.shutdownNow()
      FileUtils.deleteQuietly(top)
    }
  }
}
