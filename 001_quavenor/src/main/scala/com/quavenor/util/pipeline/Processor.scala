package com.quavenor.util.pipeline

/**
 * One stage of a pipeline: takes A items and sends B items down the wires that Pipeline.connect
 * attached to it. send may also be called outside process, e.g. from a timer.
 */
trait Processor[A, B] extends WireTarget[A] {
  @volatile private var outputs: Vector[Wire[B]] = Vector.empty

  def process(in: Wire[A], a: A, outs: Seq[Wire[B]]): Unit

  def receive(in: Wire[A], a: A): Unit = process(in, a, outputs)

  def send(b: B): Unit = send(outputs, b)

  def send(outs: Seq[Wire[B]], b: B): Unit = outs.foreach(_.push(b))

  def stop(): Unit = {}

  private[pipeline] def addOutput(wire: Wire[B]): Unit = synchronized { outputs :+= wire }
}

/**
 * A processor that may hold items back; flush sends on whatever it holds.
 */
trait FlushableProcessor[A, B] extends Processor[A, B] {
  def flush(): Unit

  def reconfigure(): Unit = {}
}
