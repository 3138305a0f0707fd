package com.quavenor.util.pipeline

import scala.collection.mutable

/**
 * A graph of processors. `<<` hands an item to every processor that no connect of this pipeline
 * feeds (its entries); each processor's send carries the results on along its wires.
 */
class Pipeline[T] extends WireTarget[T] {
  private val members = mutable.LinkedHashSet[Processor[_, _]]()
  private val fed = mutable.Set[Processor[_, _]]()
  @volatile private var entries: List[Wire[T]] = Nil

  /**
   * `to` is another processor or a pipeline; B may be wider than what `from` sends.
   */
  def connect[A, B](from: Processor[A, _ <: B], to: WireTarget[B]): Unit = synchronized {
    from.asInstanceOf[Processor[A, B]].addOutput(new Wire[B](to))
    members += from
    to match {
      case p: Processor[_, _] => members += p; fed += p
      case _ =>
    }
    entries = members.filterNot(fed).toList.map(p => new Wire[T](p.asInstanceOf[Processor[T, _]]))
  }

  def <<(t: T): Unit = process(t)

  protected def process(t: T): Unit = entries.foreach(_.push(t))

  def receive(in: Wire[T], t: T): Unit = this << t

  def stop(): Unit = synchronized { members.foreach(_.stop()) }
}
