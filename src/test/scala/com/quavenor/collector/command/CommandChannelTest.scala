/*
 * Tests the command channel in two ways: end to end through a CollectorRun, and in isolation
 * through CommandChannelManager. The first test queues commands as JSON on the run's standIn and
 * waits for their results, keyed by command id. It then stops the channel with an inbound call and
 * checks that a newly queued command starts it again and fetches the configuration. The second
 * test drives the manager with a ResourceDownloader that holds its first download on a latch. This
 * lets the channel be stopped and restarted while that worker is still inside its poll.
 */
package com.quavenor.collector.command

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.concurrent.{ConcurrentHashMap, CountDownLatch, TimeUnit}

import com.quavenor.collector.rest.{RestClientResponse, UnacceptableResponseException}
import com.quavenor.collector.upgrade.ResourceDownloader
import com.quavenor.interchange.collector.v1.OutboundCollectorProtocol
import com.quavenor.testkit.CollectorRun
import org.apache.commons.io.FileUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CommandChannelTest {

  @Test def runsEachQueuedCommandSendsItsResultAndStopsWhenTold(): Unit = {
    val dir = Files.createTempDirectory("command-test").toFile
    FileUtils.writeStringToFile(new File(dir, "a.log"), "a\n", UTF_8)
    FileUtils.writeStringToFile(new File(dir, "b.log"), "bb\n", UTF_8)
    val run = new CollectorRun("""{"api.version": "v1", "sources": []}""")
    val standIn = run.standIn
    // Decodes the result sent for a command id, and gives None while none has arrived, so it can
    // serve as an await condition.
    def result(id: String) = standIn.commandResults.find(_._1 == id).map(r => CommandResult.fromJson(r._2))
    try {
      run.start()
      // The second pattern matches no file, yet must still yield its own entry with an empty match
      // list.
      standIn.queueCommand(Command.toJson(FileMatchingCommand("match-1", Array(s"$dir/*.log", s"$dir/*.none"))))
      // A jsonClass that names no known command is answered with an UnsupportedResult under its
      // id.
      standIn.queueCommand("""{"jsonClass":"com.quavenor.collector.command.NoSuchCommand","id":"unknown-1"}""")
      run.await("both command results")(_ => result("match-1").nonEmpty && result("unknown-1").nonEmpty)
      val matched = result("match-1").get.asInstanceOf[FileMatchingResult].files
      assertEquals(Seq(s"$dir/*.log", s"$dir/*.none"), matched.map(_.pathExpression).toSeq)
      // Sizes count the trailing newline: "a\n" is 2 bytes and "bb\n" is 3. Paths are compared in
      // canonical form.
      assertEquals(Set(new File(dir, "a.log").getCanonicalPath -> 2L, new File(dir, "b.log").getCanonicalPath -> 3L),
        matched(0).matchingFiles.map(f => f.canonicalName -> f.size).toSet)
      assertEquals(0, matched(1).matchingFiles.length)
      assertEquals(Some(UnsupportedResult("unknown-1")), result("unknown-1"))
      assertEquals(1, standIn.count("commandChannelStarted"))

      standIn.sendInbound(_.stopCommandChannel())
      run.await("the channel to stop")(_ => standIn.count("commandChannelStopped") == 1)
      // Config fetches are counted before the restart, so the await below needs a new fetch rather
      // than an earlier one.
      val configs = standIn.count("getConfigInline")
      standIn.queueCommand(Command.toJson(FetchConfigCommand("fetch-1")))
      run.await("the channel to start again and fetch the configuration")(_ =>
        standIn.count("commandChannelStarted") == 2 && standIn.count("getConfigInline") > configs)
      // This command produces no command result; its effect shows only as another getConfigInline
      // call.
      assertEquals(None, result("fetch-1"))
    } finally {
      run.close()
      FileUtils.deleteQuietly(dir)
    }
  }

  /** A channel stopped and started again while its worker is inside a poll keeps one worker polling. */
  @Test def aChannelStoppedAndStartedAgainKeepsOneWorker(): Unit = {
    val entered = new CountDownLatch(1)
    val release = new CountDownLatch(1)
    val callers = ConcurrentHashMap.newKeySet[Thread]()
    val downloader = new ResourceDownloader {
      override protected def downloadResource(path: String): java.io.InputStream = {
        callers.add(Thread.currentThread())
        // Only the first call blocks. It signals entry and waits for release, so the test can stop
        // and restart the channel while that worker is mid-download.
        if (entered.getCount > 0) { entered.countDown(); release.await() }
        Thread.sleep(20)
        throw UnacceptableResponseException(RestClientResponse(504, "")) // no command waiting
      }
    }
    // Every method of this proxy returns null, which lets the manager call the outbound protocol
    // with no receiver behind it.
    val outbound = java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader,
      Array[Class[_]](classOf[OutboundCollectorProtocol]), (_, _, _) => null).asInstanceOf[OutboundCollectorProtocol]
    val channel = new CommandChannelManager(downloader, _ => None, outbound)
    try {
      channel.start(60000)
      assertTrue(entered.await(10, TimeUnit.SECONDS))
      channel.stop()
      channel.start(60000) // while the first worker is still inside its download
      release.countDown()
      // First lets the released worker finish its call, then clears the record and gathers the
      // threads that poll in the next half second. A count above one means the stopped worker went
      // on polling.
      Thread.sleep(500)
      callers.clear()
      Thread.sleep(500)
      assertEquals(1, callers.size, "threads still polling for commands")
    } finally channel.stop()
  }
}
