/*
 * Polls a remote endpoint for commands on one background thread, hands each new command to a
 * registered processor and sends any result back over the outbound protocol. start and stop share
 * a lock and a started flag, and each start bumps a generation counter, so a polling loop from an
 * earlier start exits once a newer start has begun. The loop runs until the timeout passes since
 * the last successful download, or until too many downloads fail in a row. Command ids are
 * remembered so a redelivered command is not run again.
 */
package com.quavenor.collector.command

import java.util.concurrent.{ExecutorService, Executors}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.rest.UnacceptableResponseException
import com.quavenor.collector.upgrade.ResourceDownloader
import com.quavenor.interchange.collector.v1.OutboundCollectorProtocol
import com.quavenor.util.concurrent.NamedThreadFactory
import com.quavenor.util.log.Logging
import com.quavenor.util.time.{TimeConstants, TimeSource}

import scala.collection.mutable

class CommandChannelManager(resourceDownloader: ResourceDownloader,
                            processors: CommandProcessorRegistry,
                            outboundProtocol: OutboundCollectorProtocol) extends Logging with TimeSource with DynamicProperties {
  private val path = "commands/v1/"

  /**
   * Wait between failed downloads, 5 seconds by default, read once at construction.
   */
  private val sleepTime: Long = dynamicLongProperty("command.fetch.retryInterval", TimeConstants.TimeIntWrapper(5).secondsAsMs).get()
  /**
   * The loop stops once failures exceed this, so with the default of 15 it stops on the 16th
   * failure in a row.
   */
  private val maxRetry: Int = dynamicIntProperty("command.fetch.maxRetry", 15).get()

  private val started = new AtomicBoolean(false)
  private var timeout: Long = 0L
  private val lastRetrieved = new AtomicLong(0L)
  /**
   * Each start takes a new value, and its loop keeps running only while that value is current.
   */
  private val generation = new AtomicLong(0L)
  private var executor: Option[ExecutorService] = None

  /**
   * Ids of every command handed to a processor; nothing here removes them.
   */
  private val executedCommands = mutable.HashSet[String]()

  /**
   * Reset by any successful download and raised by any failure other than a 504.
   */
  private var consecutiveFailure = 0

  /** Pulls the command id out of a command that could not be parsed. */
  private val commandIdParser = """(?s).*"id":"(.*?)".*""".r

  /** Guards starting and stopping of the command channel. */
  private val lock = new Object

  /**
   * Does nothing if already started; timeout is counted from the last successful download.
   */
  def start(timeout: Long): Unit = {
    lock.synchronized {
      if (!started.get()) {
        info("Starting the command channel")

        outboundProtocol.commandChannelStarted()

        started.set(true)
        this.timeout = timeout
        lastRetrieved.set(now())

        val gen = generation.incrementAndGet()
        executor = Some(Executors.newSingleThreadExecutor(new NamedThreadFactory("command", true)))
        executor.foreach { x =>
          x.execute(new Runnable() {
            override def run(): Unit = {
              retrieveAndExecuteCommand(gen)
            }
          })
        }
      }
    }
  }

  def stop(): Unit = {
    lock.synchronized {
      if (started.get()) {
        info("Stopping the command channel")

        executor.foreach(_.shutdown())
        executor = None

        outboundProtocol.commandChannelStopped()

        started.set(false)
      }
    }
  }

  /**
   * Runs the loop on the caller's thread, tied to the current generation.
   */
  def retrieveAndExecuteCommand(): Unit = retrieveAndExecuteCommand(generation.get())

  /**
   * Stops only if no newer start has happened, so a stale loop cannot stop a later channel.
   */
  private def stopRun(gen: Long): Unit = {
    lock.synchronized {
      if (generation.get() == gen) stop()
    }
  }

  private def retrieveAndExecuteCommand(gen: Long): Unit = {
    // With a timeout of 60000 and a last download at time t, polling goes on until t + 60000
    // unless a download succeeds first.
    while (started.get() && generation.get() == gen && nowIsEarlierThan(lastRetrieved.get() + timeout)) {
      retrieveAndExecuteOneCommand()
      if (consecutiveFailure > maxRetry) {
        info(s"Consecutively failed for $maxRetry times, dropping the request")
        stopRun(gen)
      }
    }

    stopRun(gen)
  }

  private[command] def retrieveAndExecuteOneCommand(): Unit = {
    try {
      val commandJson = resourceDownloader.downloadToString(path, retryOnFailure = false)
      info(s"Received command: $commandJson")
      consecutiveFailure = 0

      lastRetrieved.set(now())

        // If parsing fails but an id can be found, an UnsupportedCommand is built so the command
        // is still recorded and answered.
        val commandOption = try {
          Command.fromJson(commandJson) match {
            case c if executedCommands.contains(c.id) =>
              info(s"Command ${c.id} has been executed before, ignoring it")
              None
            case c => Some(c)
          }
        } catch {
          case e: Exception =>
            info(e, s"Failed to understand $commandJson, ignoring it")
            commandJson match {
              case commandIdParser(id) =>
                info(s"Extracted command id from unknown command: $id")
                Some(UnsupportedCommand(id))
              case _ =>
                warn(s"Unable to extract command id from unknown command $commandJson")
                None
            }
        }

        commandOption.foreach(command => {
          // The id is recorded before processing, so a command that throws is not retried.
          executedCommands += command.id

        val result = processors.processor(command.getClass) match {
          case Some(processor) => processor.process(command)
          // A command without a processor still gets an answer; a processor returning None sends
          // nothing.
          case None => Some(UnsupportedResult(command.id))
        }

        result.foreach(res => {
          val avroResult = new com.quavenor.interchange.collector.v1.CommandResult
          avroResult.setRequestId(command.id)
          avroResult.setResult(CommandResult.toJson(res))
          outboundProtocol.sendCommandResult(avroResult)
        })
      })
    } catch {
      // A 504 means no command is ready yet, so it asks again at once without counting a failure
      // or sleeping.
      case e: UnacceptableResponseException if e.result.statusCode == 504 =>
        info("No commands ready yet, request again")
      case e: Exception =>
        info(e, "Failed to fetch command, will retry")
        consecutiveFailure += 1
        sleep(sleepTime)
    }
  }
}
