/*
 * Pulls compressed receiver messages off a blocking queue and posts each payload through messaging
 * transmitters, using a pool of worker threads. start launches worker 0, can schedule repeated
 * resets of the factory's base transmitter, and registers the sender under its name. createWorker
 * and destroyWorker add or remove the worker with the newest id. Every SendWorker loops: it takes
 * an item, then acks it in drain mode or sends it, requeues it if it was not sent, and reports
 * quota usage after a success. The workers share the running and paused flags, workerIdCount, the
 * workers map and the metrics.
 */
package com.quavenor.collector

import java.io.{File, FileOutputStream}
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util
import java.util.UUID
import java.util.concurrent._
import java.util.concurrent.atomic.{AtomicBoolean, AtomicInteger, AtomicLong}

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.HTTPSenderType.HTTPSenderType
import com.quavenor.collector.audit.MessageAuditAndCounting
import com.quavenor.collector.canonical.IngestStatus
import com.quavenor.collector.quota._
import com.quavenor.collector.state.OfflineException
import com.quavenor.scala.collector.CommonsHTTPTransmitter
import com.quavenor.util.audit._
import com.quavenor.util.log.Logging
import com.quavenor.util.metrics.Instrumented
import com.quavenor.util.pipeline.Pipeline
import com.quavenor.util.queue.{DataQueueItem, LooseBlockingDataQueue}
import com.quavenor.util.time.TimeSource
import com.quavenor.util.{Throttler, Util}
import org.apache.avro.util.Utf8
import org.digitalresearch.avrox.messaging.{MessagingContext, Transmitter}

import scala.jdk.CollectionConverters._
import scala.util.control.NonFatal
import scala.util.Random

/**
 * quotaCalculator defaults to a message's eventSize. When testPipeline is non-null, it receives
 * the event count of each batch sent.
 */
class CommonsHTTPSender(val transmitterFactory: TransmitterFactory,
                        val queue: LooseBlockingDataQueue[ReceiverMessage],
                        val config: RemoteConfiguration,
                        val scheduledExecutorServiceOpt: Option[ScheduledExecutorService] = None,
                        val quotaCalculator: ReceiverMessage => Int = _.eventSize,
                        val quotaEnforcer: Option[BlockingQuotaEnforcer] = None,
                        val senderName: HTTPSenderType = HTTPSenderType.CommonsHTTPSender,
                        val useBaseTransmitter: Boolean = false,
                        testPipeline: Pipeline[Int] = null,
                        val auditStoreOpt: Option[IngestAuditStore[UUID, AuditInfo, SingleVal]
                          with MessageCountingAuditStore[UUID, AuditInfo, SingleVal]] = None)
  extends Instrumented
    with TimeSource
    with Logging
    with IngestStatusListener
    with DynamicProperties {

  /**
   * Read once at construction, so later changes to the dynamic property don't reach this instance.
   */
  val sendPeriod: Long = dynamicLongProperty("sender.period", 1000L).get

  val rnd = new Random
  /**
   * All workers share this one throttler for their repeated not-running, paused and draining
   * warnings.
   */
  private val logThrottler = new Throttler(java.time.Duration.ofMinutes(1))

  val publishMessagePilesTimer = metrics.timer("publishMessagePiles")
  val messagesSentMeter = metrics.meter("messages_sent_messages")
  val pilesSentMeter = metrics.meter("piles_sent_piles")
  val errorPilesCounter = metrics.meter("failed_piles_pile")

  /**
   * mkdir's result is ignored. If the directory can't be created, the later createTempFile fails
   * inside a swallowed catch, and the corrupted item is still acked.
   */
  private val dumpDir = new File(System.getProperty("java.io.tmpdir"), "sumo-corrupted")
  dumpDir.mkdir()

  /**
   * These keys go into the message metadata of every MessagingContext that sendOut builds.
   */
  private val preEncodingLengthKey = new Utf8("preEncodingLength")
  private val compressedKey = new Utf8("compressed")

  private val running = new AtomicBoolean(false)
  private val paused = new AtomicBoolean(false)

  /**
   * The override is read once. When it is true the sender starts paused and unpause refuses to
   * clear it, so workers only sleep and retry for the life of this instance.
   */
  private val pauseOverride: Boolean = dynamicBooleanProperty(s"$senderName.pause.override", false).get
  if (pauseOverride) {
    this.pause()
  }

  /**
   * compareAndSet makes the log fire only on the false-to-true transition, so repeated calls are
   * harmless.
   */
  def pause() {
    if (paused.compareAndSet(false, true)) {
      info(s"Pausing sender $senderName")
    }
  }

  def unpause() {
    if (!pauseOverride && paused.compareAndSet(true, false)) {
      info(s"Unpausing sender $senderName")
    }
  }

  // tracking number of send workers, to be used as workerId, id 0 reserved for base transmitter
  val workerIdCount = new AtomicInteger(0)
  // running send workers by id
  private[collector] val workers = new ConcurrentHashMap[Int, SendWorkerFuture]().asScala

  /**
   * The cached pool gives each submitted worker its own thread, named "HTTP Sender - 1", "HTTP
   * Sender - 2" and so on. The threads are daemon threads, so they don't keep the JVM alive.
   */
  private val workerExecutor = Executors.newCachedThreadPool(new ThreadFactory {
    private[this] val threadCounter = new AtomicInteger(0)

    override def newThread(runnable: Runnable): Thread = {
      val id = threadCounter.incrementAndGet()
      val thread = new Thread(runnable, "HTTP Sender - " + id)
      thread.setDaemon(true)
      thread
    }
  })

  /**
   * Written by start and by ResetTransmitterTask on the scheduler thread. stop cancels whichever
   * future was stored last.
   */
  var transmitterResetFutureOpt: Option[ScheduledFuture[_]] = None

  /**
   * compareAndSet makes repeated calls no-ops while running. The id count is reset before worker 0
   * starts, so the first createWorker gets id 1.
   */
  def start(): Unit = {
    if (running.compareAndSet(false, true)) {
      if (QuotaEnforcer.isQuotaEnforcerEnabled) {
        quotaEnforcer.foreach(_.start())
      }

      // create the base transmitter

      workerIdCount.set(0)
      // Worker 0 shares the factory's base transmitter when useBaseTransmitter is set, and
      // otherwise gets its own from createTransmitter.
      startWorker(new SendWorker(0, useBaseTransmitter))

      if (useBaseTransmitter) {
        // schedule base transmitter reset, between 50 - 70 minutes
        transmitterResetFutureOpt = scheduleTransmitterReset()
      }

      initialize(config, senderName)
    }
  }

  /**
   * Each worker is stopped in its own try, so a failure in one doesn't leave the rest running. The
   * map is then cleared so a later start begins fresh.
   */
  def stop(): Unit = {
    if (running.compareAndSet(true, false)) {

      transmitterResetFutureOpt.foreach(future => future.cancel(true))

      // kill all workers, including base transmitter
      workers.foreach(entry => {
        try {
          entry._2.stop()
        } catch {
          case _: Throwable => Util.noop()
        }
      })

      workers.clear()
      // reset the worker id count
      workerIdCount.set(0)
    }
  }

  /**
   * Ids grow from the counter: after start the count is 0, so two calls give ids 1 and 2.
   */
  def createWorker(): Unit = {
    val id = workerIdCount.incrementAndGet()
    startWorker(new SendWorker(id, baseTransmitter = false))
    info(s"Created additional send worker, id: $id")
  }

  def startWorker(worker: SendWorker): Unit = {
    val future = workerExecutor.submit(worker)
    // The map is keyed by id, so a worker registered under an existing id replaces that entry.
    workers(worker.id) = SendWorkerFuture(worker, future)
  }

  /**
   * With a count of 2, getAndDecrement returns 2, the count becomes 1 and worker 2 is stopped.
   * With a count of 0, the value goes to -1 and is restored, so worker 0 is never removed. An id
   * missing from the map still lowers the count.
   */
  def destroyWorker(): Unit = {
    val idToRemove = workerIdCount.getAndDecrement()
    if (idToRemove != 0) {
      workers.remove(idToRemove).foreach(workerFuture => {
        workerFuture.stop()
        info(s"Destroyed send worker, id: $idToRemove, upTime=${workerFuture.worker.runningDuration}ms")
      })
    } else {
      // the base worker stays, so the id count is restored
      workerIdCount.incrementAndGet()
      info(s"why destory base transmitter?")
    }
  }

  /**
   * Each counter is read and zeroed on its own, so the figures cover the time since the previous
   * call. runningDuration is not reset.
   */
  def getAndResetWorkerStat: Map[Int, WorkerStat] = {
    workers.values.map(future => {
      val worker = future.worker
      worker.id -> WorkerStat(
        worker.eventSent.getAndSet(0),
        worker.batchCount.getAndSet(0),
        worker.millisSpentOnSend.getAndSet(0),
        worker.runningDuration)
    }).toMap
  }

  private def scheduleTransmitterReset(): Option[ScheduledFuture[_]] = {
    scheduledExecutorServiceOpt.map(scheduledExecutorService => {
      // nextInt(20) gives 0 to 19, so the delay is 50 to 69 minutes. Without a scheduler the
      // result is None and no reset happens.
      val transmitterResetInMin = 50 + rnd.nextInt(20)
      scheduledExecutorService.schedule(new ResetTransmitterTask, transmitterResetInMin, TimeUnit.MINUTES)
    })
  }

  /**
   * A one-shot task that schedules its successor, forming a chain. The chain ends once running is
   * false. The shared instance is restarted in place, so worker 0 keeps the same transmitter
   * object.
   */
  private class ResetTransmitterTask extends Runnable {
    override def run(): Unit = {
      if (running.get()) {
        info("Resetting transmitter....")

        transmitterFactory.baseTransmitter.stop()
        transmitterFactory.baseTransmitter.start()

        transmitterResetFutureOpt = scheduleTransmitterReset()
      }
    }
  }

  /**
   * The worker flag is cleared first. cancel(true) then interrupts a thread blocked in queue.take
   * or a sleep, and run sees the cleared flag and exits.
   */
  case class SendWorkerFuture(worker: SendWorker, future: Future[_]) {
    def stop(): Unit = {
      worker.stop()
      future.cancel(true)
    }
  }

  class SendWorker(val id: Int, val baseTransmitter: Boolean) extends Runnable {
    /**
     * Building a worker starts its transmitter on the caller's thread. For the base worker, that
     * starts the shared transmitter.
     */
    val transmitter: Transmitter = if (baseTransmitter) transmitterFactory.baseTransmitter else transmitterFactory.createTransmitter()
    transmitter.start()
    val workerRunning = new AtomicBoolean(true)

    val timeStarted: Long = now

    val millisSpentOnSend: AtomicLong = new AtomicLong(0)
    val eventSent: AtomicLong = new AtomicLong(0)
    val batchCount: AtomicInteger = new AtomicInteger(0)

    /**
     * Returns false only when the sender is stopped or paused, which makes run sleep one second;
     * otherwise it handles one item and returns true. The finally requeues whenever sent is still
     * false, including when sendOut throws.
     */
    private def doRun(): Boolean = {
      if (!running.get) {
        logThrottler.throttle(warn(s"[Throttled] $senderName is currently not running"))
        false
      } else if (paused.get) {
        logThrottler.throttle(warn(s"[Throttled] $senderName is currently paused"))
        false
      } else {
        // Blocks until an item arrives. An interrupt from SendWorkerFuture.stop ends the wait.
        val item = queue.take()
        debug(s"Sending messages - ${item.data.numOfEvents}, compressed- ${item.data.payload.size}")
        var sent = false
        try {
          ingestStatus(senderName) match {
            case IngestStatus.Draining =>
              logThrottler.throttle(warn(s"[Throttled] $senderName is currently not sending and is in drain mode"))
              ackItemWithMessageAuditing(item)
            case _ =>
              sent = sendOut(item)
          }
        } finally {
          if (sent) {
            if (QuotaEnforcer.isQuotaEnforcerEnabled) {
              // Quota is charged only when sendOut returns true, which also covers uncompressed
              // and corrupted items that were acked without being sent.
              quotaEnforcer.foreach(_.reportQuotaUsage(quotaCalculator(item.data), true))
            }
          } else {
            info("Performing requeue of messages upon send failure")
            item.requeue()
          }
        }
        true
      }
    }

    /**
     * Interrupts and other exceptions are logged and the loop goes on. It ends only when
     * workerRunning is cleared.
     */
    override def run(): Unit = {
      while (workerRunning.get()) {
        try {
          if (!doRun()) Util.sleep(1000L)
        } catch {
          case _: InterruptedException =>
            info(s"SendWorker received InterruptedException, possibly stopping")
          case e: Exception =>
            error(e, s"error in SendWorker")
        }
      }
      info(s"SendWorker finished")
    }

    /**
     * The item is acked before auditing, so an audit failure is only logged and cannot cause a
     * resend. Each (uuid, count) pair is removed from the store, and each control id is marked
     * processed.
     */
    private def ackItemWithMessageAuditing(item: DataQueueItem[ReceiverMessage]): Unit = {
      item.ack()
      try {
        auditStoreOpt.foreach(store => {
          val MessageAuditAndCounting(messageCounting, controlIds) = item.data.messageAuditInfo
          messageCounting.foreach {
            case (uuid, count) => store.removeAndGetMessageCount(uuid, SingleConsumer, count)
          }
          controlIds.foreach(store.recordProcessed(_, SingleConsumer))
        })
      } catch {
        case NonFatal(e) => error(e, "Unable to audit messages.")
      }
    }

    /**
     * Milliseconds since this worker was built.
     */
    def runningDuration: Long = ago(timeStarted)

    /**
     * compareAndSet stops the transmitter at most once per worker. For the base worker this stops
     * the shared base transmitter.
     */
    def stop(): Unit = {
      if (workerRunning.compareAndSet(true, false)) {
        try {
          transmitter.stop()
        } catch {
          case e: Throwable => Util.noop()
        }
      }
    }

    /**
     * true means the item was acked (sent, skipped as uncompressed, or dumped as corrupted); false
     * tells doRun to requeue it.
     */
    def sendOut(item: DataQueueItem[ReceiverMessage]): Boolean = {
      val message = item.data

      if (!message.compressed) {
        warn(s"Uncompressed msg, shouldn't happen and ignored.")
        ackItemWithMessageAuditing(item)
        return true
      }

      val startTime = now

      var sent = false
      var corrupted = false
      try {
        publishMessagePilesTimer.time {
          val context = new MessagingContext()
          // encodedSize is sent as its decimal text in UTF-8: 1024 becomes the bytes of "1024".
          context.getMessageMeta.put(preEncodingLengthKey, Charset.forName("UTF-8").encode(message.encodedSize.toString))
          context.getMessageMeta.put(compressedKey, Charset.forName("UTF-8").encode("true"))
          try {
            // CommonsHTTPTransmitter takes the raw array. Other transmitters get the same array
            // wrapped, without copying, in a one-element buffer list.
            transmitter match {
              case transmitter: CommonsHTTPTransmitter =>
                // special handling in case it's an CommonsHTTPTransmitter
                transmitter.writeArray(context, message.payload)
              case _ =>
                transmitter.writeBuffers(context, util.Collections.singletonList(ByteBuffer.wrap(message.payload)))
            }
            sent = true
          } catch {
            // corrupted is set before any file work, so the item is acked and not retried even if
            // dumping the payload fails.
            case e1: com.quavenor.scala.collector.InternalErrorException =>
              // log file and continue..
              try {
                corrupted = true

                val dumpFile = File.createTempFile("sumo", "500", dumpDir)
                val out = new FileOutputStream(dumpFile)
                try {
                  out.write(message.payload)
                  out.flush()
                } finally {
                  out.close()
                }

                warn(("Corrupted msg, payloadSize=%d, numOfPiles=%d," +
                  " numOfEvents=%d, logged at %s").format(
                  message.payload.length,
                  message.numOfPiles,
                  message.numOfEvents,
                  dumpFile.getCanonicalPath
                ))
              } catch {
                case e2: Exception => Util.noop() // ignore
              }
          }
        }
      } catch {
        // Sleeps this worker for ten seconds, then sendOut returns false so the item is requeued.
        // Any other throwable marks errorPilesCounter by the message's pile count.
        case e: OfflineException =>
          // wait for 10 seconds before next time
          Thread.sleep(10000)
          Util.noop()
        case e: Throwable =>
          error(e, s"Error while sending pile")
          errorPilesCounter.mark(message.numOfPiles)
      }

      if (sent) {
        // remove from the queue
        ackItemWithMessageAuditing(item)

        // update metrics
        info(s"Publishing message piles: '${message.numOfPiles}', messages: '${message.numOfEvents}', bytes: '${message.eventSize}', " +
          s"encoded: '${message.encodedSize}', compressed: '${message.payload.size}', by transmitter: '$id', sender: '$senderName'")
        pilesSentMeter.mark(message.numOfPiles)
        messagesSentMeter.mark(message.numOfEvents)

        // Covers everything from before the metadata setup to the end of the send, not only the
        // network write.
        millisSpentOnSend.addAndGet(ago(startTime))
        eventSent.addAndGet(item.data.numOfEvents)
        batchCount.incrementAndGet()
        if (testPipeline != null) {
          testPipeline << message.numOfEvents
        }
        true
      } else if (corrupted) {
        ackItemWithMessageAuditing(item)
        true
      } else {
        false
      }
    }
  }
}

/**
 * senderName values also form property keys, e.g. "CommonsHTTPSender.pause.override".
 */
object HTTPSenderType extends Enumeration {
  type HTTPSenderType = Value
  val LogSender, MetricsSender, CommonsHTTPSender = Value
}

/**
 * Snapshot returned by getAndResetWorkerStat. upTime is the worker's runningDuration in
 * milliseconds.
 */
case class WorkerStat(eventsSent: Long, batchCount: Int, millisSpentOnSend: Long, upTime: Long)
