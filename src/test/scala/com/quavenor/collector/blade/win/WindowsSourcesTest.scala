package com.quavenor.collector.blade.win

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8

import com.fasterxml.jackson.databind.ObjectMapper
import com.quavenor.collector.blade.BladeContext
import com.quavenor.collector.blade.win.WMIErrorTranslator._
import com.quavenor.testkit.CollectorRun
import org.apache.commons.io.FileUtils
import org.jinterop.dcom.common.JIException
import org.jinterop.dcom.impls.automation.{JIAutomationException, JIExcepInfo}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** No Windows host here: each Windows source is built into its blade and input and fails as its own code says. */
class WindowsSourcesTest {

  @Test def windowsSourcesAreBuiltAndFailWithoutAWindowsHostWhileAFileSourceRuns(): Unit = {
    val logs = java.nio.file.Files.createTempDirectory("win-logs").toFile
    val file = new File(logs, "app.log")
    FileUtils.writeStringToFile(file, "line 1\n", UTF_8)
    val remote = """"domain": "corp", "remoteHosts": ["127.0.0.1"], "remoteUser": "collector", "remotePassword": "secret""""
    val query = """"interval": 60000, "wmiQueries": [{"name": "cpu", "query": "SELECT * FROM Win32_PerfFormattedData_PerfOS_Processor"}]"""
    val run = new CollectorRun(s"""{"api.version": "v1", "sources": [
      {"sourceType": "LocalFile", "name": "app", "pathExpression": "${logs.getPath}/*.log"},
      {"sourceType": "LocalWindowsEventLog", "name": "win-local", "eventSources": ["Application", "Security"]},
      {"sourceType": "RemoteWindowsEventLog", "name": "win-remote", $remote, "eventSources": ["System"]},
      {"sourceType": "LocalWindowsPerfMon", "name": "perf-local", $query},
      {"sourceType": "RemoteWindowsPerfMon", "name": "perf-remote", $remote, $query},
      {"sourceType": "ActiveDirectory", "name": "ad", "interval": 300}]}""")
    def lines = run.log.linesIterator.toSeq
    def has(parts: String*) = lines.exists(l => parts.forall(l.contains))
    def failedConnecting = lines.count(_.contains("RemotePerfMonInput - Failed connecting to 127.0.0.1 and will retry 16 seconds later"))
    try {
      run.start()
      run.await("the file source's first line")(_.contains("line 1"))
      // each source runs in the blade registered for its type, with its input started
      for ((blade, name) <- Seq("WinEventLogJNILocalBlade" -> "win-local", "WinEventLogJNIRemoteBlade" -> "win-remote",
        "LocalWindowsPerfMonBlade" -> "perf-local", "RemoteWindowsPerfMonBlade" -> "perf-remote", "WinActiveDirectoryInventoryBlade" -> "ad"))
        assertTrue(has(s"$blade - Blade is running: ", s"'$name'"), s"$blade '$name' runs")
      assertTrue(has("WinActiveDirectoryInventoryInput - Start input Active Directory Input"))

      // the remote perf mon input marks its blade unhealthy and tries again every 16 seconds
      run.awaitThat("a second connection attempt to the remote perf mon host", 40000)(failedConnecting >= 2)
      assertTrue(has("Marking health status for Blade:", ":perf-remote as false"))
      // the event log inputs can't load their native library: they say so and wait a minute
      assertTrue(has("- WinEvent_localhost_", "WinEventLogJNIInput - Unable to load ", "JNI library"))
      assertTrue(has("- WinEvent_127.0.0.1_", "WinEventLogJNIInput - Unable to load ", "JNI library"))
      // the local perf mon input finds no COM library: it stops as possibly incompatible
      assertTrue(has("LocalPerfMonInput - Stopping possibly incompatible PerfMonInput"))

      FileUtils.writeStringToFile(file, "line 2\n", UTF_8, true)
      assertEquals(Seq("line 1", "line 2"), run.await("the file source's appended line")(_.contains("line 2")))
    } finally {
      run.kill() // the inputs sleeping out their failures keep a graceful stop waiting for a minute
      run.close()
      FileUtils.deleteQuietly(logs)
    }
  }

  /** The Active Directory blade keeps its running input (and its schedule) while the configuration is unchanged. */
  @Test def activeDirectoryInputIsKeptOnAnUnchangedConfiguration(): Unit = {
    val blade = new WinActiveDirectoryInventoryBlade(new BladeContext)
    val configuration = Map("interval" -> "300", "filter" -> "(objectClass=user)")
    blade.configure(configuration)
    val input = blade.inputs.toList
    blade.configure(configuration)
    assertSame(input.head, blade.inputs.toList.ensuring(_.size == 1).head)
    blade.configure(configuration + ("interval" -> "600"))
    assertNotSame(input.head, blade.inputs.head)
  }

  /** The catch-up scan of the event log inputs: windows of record numbers not yet received, from the top down. */
  @Test def catchUpWindowsCoverEveryRecordNotYetReceived(): Unit = {
    for ((lower, upper, received) <- Seq((1L, 12L, Nil), (5L, 5L, Nil), (1L, 30L, List(3L -> 3L, 14L -> 20L)))) {
      val set = new LogRangeSet
      received.foreach { case (l, u) => set.addToRange(l, u) }
      val scanned = Iterator.iterate(set.getNextDifferenceLogRange(lower, upper, 10, null))(last =>
        set.getNextDifferenceLogRange(lower, upper, 10, last)).takeWhile(_ != null).take(100).toList
      scanned.foreach(r => set.addToRange(r.lower, r.upper))
      val fetched = scanned.flatMap(_.toSet).sorted
      assertEquals((lower to upper).filterNot(n => received.exists { case (l, u) => l <= n && n <= u }), fetched, s"$lower:$upper")
    }
  }

  /** Bookmarks: the JNI input's skip-ahead moves the RecordId inside the bookmark; saved marks parse back in both forms. */
  @Test def bookmarksMoveAheadAndParseBackAsSaved(): Unit = {
    val channel = "Microsoft-Windows-Win32k/Operational"
    val bookmark = s"<BookmarkList>\r\n  <Bookmark Channel='$channel' RecordId='32' IsCurrent='true'/>\r\n</BookmarkList>"
    val input = new WinEventLogJNIInput(null, null, Set(channel), false, true, sidStyle = 0, initialLogFilesRN = Map.empty)
    val moved = EventMark(132L, bookmark.replace("RecordId='32'", "RecordId='132'"))
    assertEquals(moved, input.updateBookmark(100, channel, EventMark(32L, bookmark)))
    assertEquals(Map(channel -> moved), input.getCurrentLogFilesRN)
    val json = new ObjectMapper().writeValueAsString(bookmark)
    val config = WinEventLogLocalConfig.parse(new ObjectMapper().readTree(s"""{"includeOthers": false, "renderMessages": true,
      "hostRNs": [{"host": "", "pos": [{"name": "a", "rn": 32, "bookmark": $json}, {"name": "b", "rn": 7, "bookmark": null},
      {"name": "c", "rn": ${new ObjectMapper().writeValueAsString(EventMark(32L, bookmark).toString)}}]}]}"""))
    assertEquals(Map(None -> Map("a" -> EventMark(32L, bookmark), "b" -> EventMark(7L, null), "c" -> EventMark(32L, bookmark))),
      config.asInstanceOf[UnifiedWinEventLogConfig].hostConfig)
  }

  private def automationError(code: Int, description: String) = {
    val ex = new JIAutomationException(new JIException(code, "automation error"))
    for ((name, value) <- Seq("errorCode" -> Int.box(code), "excepDesc" -> description, "excepSource" -> "SWbemServices")) {
      val field = classOf[JIExcepInfo].getDeclaredField(name)
      field.setAccessible(true)
      field.set(ex.getExcepInfo, value)
    }
    ex
  }

  /** WMI errors: the code inside the automation error picks the family; the inner detail is added to log lines. */
  @Test def wmiErrorsAreTranslatedByTheirCodeRange(): Unit = {
    for ((code, family) <- Seq(0x8004100e -> "WMISpecificException", 0x80040154 -> "DCOMException",
      0x800706ba -> "OSException", 0x80005000 -> "ADSIException", 0x80010108 -> "UnknownCauseException"))
      assertEquals(family, toWMIException(automationError(code, "")).getClass.getSimpleName, code.toHexString)
    assertEquals("Failed.\r\nInnerException: Invalid namespace [000000008004100E] (SWbemServices) ",
      ExceptionUtil.addInnerDetail("Failed.", new Exception(automationError(0x8004100e, "Invalid namespace []"))))
    assertEquals("Failed.\r\nInnerException: [000006ba]", ExceptionUtil.addInnerDetail("Failed.", new rpc.FaultException("rpc", 0x6ba)))
  }

  /** The back-off of the event log inputs: 5 s first, 5 s more per consecutive failure, at most 60 s. */
  @Test def backOffGrowsByStepsUpToItsCap(): Unit = {
    val sleeper = new BackOffSleeper {}
    assertEquals((1 to 12).map(_ * 5000L) ++ Seq(60000L, 60000L), (1 to 14).map(_ => sleeper.nextSleepBackOffTime))
  }

  /** A pass that fails before any batch (here: no native library) leaves the channel's saved mark as it was. */
  @Test def aFailedEventLogPassKeepsTheSavedMark(): Unit = {
    val blade = new WinEventLogJNIBlade(new BladeContext)
    val input = new WinEventLogJNIInput(blade, null, Set("Application"), false, true, sidStyle = 0,
      initialLogFilesRN = Map("Application" -> EventMark(500L, null)))
    input._running.set(true)
    assertFalse(input.retrieveLog("Application", null, 500L))
    assertEquals(Map("Application" -> EventMark(500L, null)), input.getCurrentLogFilesRN)
  }
}
