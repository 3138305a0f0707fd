package com.quavenor.collector.input

import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}

import com.quavenor.collector.CollectorBaseConstants
import com.quavenor.collector.blade.{Blade, MessageFilter, MessageFilterContext, MetadataRefresh, RuleStats}
import com.quavenor.collector.input.multiline.SingleUnitBoundaryDetector
import com.quavenor.collector.input.processor.NoSplittingMessageProcessor
import com.quavenor.collector.quota.{QuotaEnforcementOffException, QuotaEnforcer}
import com.quavenor.collector.token.{SystemTokenResolver, TokenResolver}
import com.quavenor.interchange.collector.v1.{CollectorMessage, CollectorMetadata}
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.{FlushableProcessor, Pipeline, Processor, Wire}
import org.apache.avro.util.Utf8

import scala.util.Try

/**
 * A source of messages of type T, run on its own thread by the blade's inputs handler.
 *
 * Items pushed with `pipeline << t` go through: the message-unit-in processor, the boundary detector
 * (multiline joining), the message filter (which also stamps each message with this input's
 * position), a one-message batch, the optional accountant, the message counter and the converter
 * into MessageGroups, which are reported to the quota enforcer and handed to the blade pipeline.
 * The saved position follows the last message handed over.
 */
trait Input[T] extends Runnable with HasFilterable[T] with Logging {

  def blade: Blade

  def name: String

  def category: String

  /** The name put into the message metadata. */
  def metaName: String = name

  /** This machine's name, the default source host. */
  def _host: String = Input.localHostName

  def host: String = _host

  val inputUuid: UUID = UUID.randomUUID()

  def inputId: String = inputUuid.toString

  /** Whether a full pipeline blocks the reader (and quota is enforced by blocking) instead of buffering. */
  def blockEvents(): Boolean = true

  /** False when the source is read once to its end (EOF ends a line for good). */
  def dynamicContent: Boolean = true

  /** Whether the inputs handler interrupts the reading thread before calling stop. */
  def preInterruptOnStop: Boolean = false

  def safeRun(): Unit

  def makeConverter(input: Input[T]): Processor[List[MessageWithPosition[T]], MessageGroup]

  // ---- running state ----

  val _running = new AtomicBoolean(false)

  def running: Boolean = _running.get

  def running_=(r: Boolean): Unit = _running.set(r)

  @volatile var completed: Boolean = false

  private val lock = new Object

  def syncExecute[R](f: => R): R = lock.synchronized(f)

  /** Runs f under the input's lock, and only while the input runs; stop waits for it. */
  def syncExecuteIfNotStopped(f: => Unit): Unit = lock.synchronized {
    if (running) f
  }

  def start(): Unit = syncExecute {
    if (_running.compareAndSet(false, true)) {
      info(s"Start input $name")
      onStatsAvailable(InputStarted)
    }
  }

  /** Stops reading; what the pipeline still holds (e.g. a multiline message) is sent on first. */
  def stop(): Unit = {
    flush()
    syncExecute {
      if (_running.compareAndSet(true, false)) {
        info(s"Stop input $name")
        onStatsAvailable(InputStopped)
      }
    }
  }

  def run(): Unit = {
    try {
      safeRun()
    } catch {
      case _: InterruptedException => info(s"Input $name interrupted")
      case t: Throwable => error(t, s"Input $name failed")
    }
  }

  // ---- positions ----

  @volatile var _savedPosition: String = _

  /** The position of the last message handed to the blade pipeline (or restored). */
  def savedPosition: String = _savedPosition

  /** The current read position, stamped on the messages read now. */
  def getPositionToSave: String = ""

  def restoreLastStoredPosition(pos: String): Unit = _savedPosition = pos

  def initSavedPosition(): Unit = _savedPosition = getPositionToSave

  /** Positions of items sent by the message-unit-in processor, one per unit, oldest first. */
  val _posForUnconverted = new ConcurrentLinkedQueue[String]()

  private def nextPosition(numUnits: Int): String = {
    var pos: String = null
    var i = 0
    while (i < numUnits && !_posForUnconverted.isEmpty) {
      pos = _posForUnconverted.poll()
      i += 1
    }
    if (pos != null) pos else getPositionToSave
  }

  protected def position(pos: String) = InputPosition(inputId, pos, Some(inputUuid))

  // ---- metadata ----

  def fields(data: Option[T] = None): Map[String, String] = Option(blade).map(_.fields).getOrElse(Map.empty)

  /** Resolves the {{tokens}} in the blade's host and category. */
  protected def tokens: TokenResolver = Input.tokens

  /** Host, category and name of this input, overridden by the blade's local values ({{tokens}} resolved). */
  def metaData(data: T): CollectorMetadata = {
    val metadata = Metadata(host, category, metaName)
    Option(blade).foreach { b =>
      val MetadataRefresh(hostTokens, categoryTokens) = b.overrideSourceMetadata(metadata)
      if (hostTokens) metadata.setHost(tokens.resolve(metadata.getHost.toString))
      if (categoryTokens) metadata.setCategory(tokens.resolve(metadata.getCategory.toString))
    }
    metadata
  }

  def sizeOf(data: T): Long = filterable.asFilterableString(data).string.length

  // ---- filter, quota and stats ----

  @volatile var _messageFilter: MessageFilter = _

  def setMessageFilter(filter: MessageFilter): Unit = _messageFilter = filter

  @volatile private var quotaEnforcer: Option[QuotaEnforcer] = None

  def setQuotaEnforcer(enforcer: QuotaEnforcer): Unit = quotaEnforcer = Some(enforcer)

  private val processed = new AtomicLong(0)
  private val filtered = new AtomicLong(0)
  private val filterTimeNs = new AtomicLong(0)
  private val preFilterBytes = new AtomicLong(0)

  /** Counts since the previous call. */
  def getStats(): InputData = {
    val rules = Option(_messageFilter).map(_.getRuleStats()).getOrElse(RuleStats(0, 0, 0))
    InputData(processed.getAndSet(0), filtered.getAndSet(0),
      FilterStats(filterTimeNs.getAndSet(0) / 1000000, rules.forwardMessages, rules.forwardBytes, rules.forwardTimeMs),
      preFilterBytes.getAndSet(0))
  }

  def onStatsAvailable(event: SourceStatsEvent): Unit = Option(blade).foreach(_.handleInputStatsEvent(event))

  /** Hands the counts not yet collected to the blade, e.g. before the input is dropped. */
  def flushStats(): Unit = onStatsAvailable(getStats())

  var _messageCountProcessor: MessageCountInstrumentedProcessor[_] = _

  def inputProcessingDeltaLog(): String = Option(_messageCountProcessor).map(_.getMessageCountStats()) match {
    case Some(MessageCountStats(in, out)) => s"Messages in $in, out $out since the last report."
    case None => ""
  }

  // ---- pipeline ----

  @volatile private var _pipeline: Pipeline[T] = _
  @volatile private var bladePipeline: Pipeline[MessageGroup] = _
  private var flushables: List[FlushableProcessor[_, _]] = Nil

  /** Null until setBladePipeline has been called. */
  def pipeline: Pipeline[T] = _pipeline

  def setBladePipeline(p: Pipeline[MessageGroup]): Unit = syncExecute {
    bladePipeline = p
    if (_pipeline == null) {
      val inputPipeline = new Pipeline[T]
      inputPipeline.connect(configurePipeline(inputPipeline), new BladeForwarder)
      _pipeline = inputPipeline
    }
  }

  /** Sends on whatever the pipeline stages hold back, in pipeline order. */
  def flush(): Unit = flushables.foreach(_.flush())

  def makeMessageUnitInProcessor(): Processor[T, T] = new Processor[T, T] {
    def process(in: Wire[T], t: T, outs: Seq[Wire[T]]): Unit = send(outs, t)
  }

  def createBoundaryDetector(): FlushableProcessor[T, MessageUnit[T]] = new SingleUnitBoundaryDetector[T]

  def isRequestAccountingEnabled: Boolean = false

  def makeMessageAccountant: Option[Processor[List[MessageWithPosition[T]], List[MessageWithPosition[T]]]] = None

  var _controlMessageProcessor: ControlMessageProcessor = _

  def createBufferingProcessor(): Processor[CollectorMessageWrapper, MessageGroup] =
    new GroupForwardBufferingProcessor(1000, 1024 * 1024, 1000, s"$name-buffer", name)

  /** Wires p's stages and returns the one that sends the MessageGroups. */
  def configurePipeline(p: Pipeline[T]): Processor[_, MessageGroup] = {
    val unitIn = makeMessageUnitInProcessor()
    val detector = createBoundaryDetector()
    val filtering = new FilteringProcessor
    val batching = new NoSplittingMessageProcessor[T]
    val counting = new MultiMessageCountInstrumentedProcessor[MessageWithPosition[T]] {}
    val converter = makeConverter(this)
    _messageCountProcessor = counting
    p.connect(unitIn, detector)
    p.connect(detector, filtering)
    p.connect(filtering, batching)
    val accountant = makeMessageAccountant
    accountant match {
      case Some(a) => p.connect(batching, a); p.connect(a, counting)
      case None => p.connect(batching, counting)
    }
    p.connect(counting, converter)
    flushables = (unitIn :: detector :: accountant.toList).collect { case f: FlushableProcessor[_, _] => f }
    if (isRequestAccountingEnabled) {
      _controlMessageProcessor = new ControlMessageProcessor
      p.connect(converter, _controlMessageProcessor)
      _controlMessageProcessor
    } else converter
  }

  /** Counts and filters each message unit and stamps it with the current position. */
  class FilteringProcessor extends Processor[MessageUnit[T], MessageWithPosition[T]] {
    def process(in: Wire[MessageUnit[T]], unit: MessageUnit[T], outs: Seq[Wire[MessageWithPosition[T]]]): Unit = {
      val pos = nextPosition(unit.numUnits)
      processed.incrementAndGet()
      preFilterBytes.addAndGet(sizeOf(unit.message))
      val filter = _messageFilter
      val start = System.nanoTime()
      val accepted = if (filter == null) Some(unit.message) else filter.accept(unit.message, Some(MessageFilterContext(Input.this)))
      filterTimeNs.addAndGet(System.nanoTime() - start)
      accepted match {
        case Some(message) => send(outs, MessageWithPosition(message, Some(position(pos))))
        case None => filtered.incrementAndGet()
      }
    }
  }

  /** Sends an empty control message that marks this input's data as complete for auditing. */
  class ControlMessageProcessor extends Processor[MessageGroup, MessageGroup] {
    def process(in: Wire[MessageGroup], group: MessageGroup, outs: Seq[Wire[MessageGroup]]): Unit = send(outs, group)

    def ingestControlMessage(): Unit = {
      val message = new CollectorMessage()
      message.setMessageId(CollectorBaseConstants.ControlMessageId)
      message.setMessageTime(System.currentTimeMillis())
      message.setFormat(new Utf8("plain"))
      message.setEncoding(new Utf8("UTF8"))
      message.setPayloadSize(0)
      message.setPayload(ByteBuffer.allocate(0))
      message.setMetadata(Metadata(host, category, metaName))
      send(MessageGroup(List(CollectorMessageWrapper(message, Some(position(getPositionToSave))))))
    }
  }

  /** Last stage: reports the payload bytes to the quota enforcer, then hands the group to the blade. */
  class BladeForwarder extends Processor[MessageGroup, MessageGroup] {
    def process(in: Wire[MessageGroup], group: MessageGroup, outs: Seq[Wire[MessageGroup]]): Unit = {
      // enforcement that the service has not switched on lets the data pass
      try quotaEnforcer.foreach(_.reportQuotaUsage(group.messages.map(_.message.getPayloadSize.toLong).sum))
      catch { case _: QuotaEnforcementOffException => }
      val target = bladePipeline
      if (target != null) target << group else warn(s"No blade pipeline for input $name, dropping ${group.messages.size} messages")
      group.messages.lastOption.flatMap(_.position).filter(_.inputId == inputId).foreach(p => _savedPosition = p.position)
    }
  }
}

object Input {
  lazy val localHostName: String = Try(InetAddress.getLocalHost.getHostName).getOrElse("localhost")

  private[input] val tokens = new SystemTokenResolver
}
