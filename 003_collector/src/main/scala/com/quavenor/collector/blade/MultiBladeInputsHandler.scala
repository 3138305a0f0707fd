/*
 * Keeps inputs in a concurrent map keyed by inputId and attaches the blade pipeline to each one as
 * it is added and again on start. Removing an input flushes its stats first, and stop flushes and
 * then stops every registered input.
 */
package com.quavenor.collector.blade

import java.util.concurrent.ConcurrentHashMap

import com.quavenor.collector.input.Input

import scala.jdk.CollectionConverters._
import scala.collection.concurrent

class MultiBladeInputsHandler extends BladeInputsHandler {

  val _inputs: concurrent.Map[String, Input[_]] = new ConcurrentHashMap[String, Input[_]]().asScala

  def inputs: Iterable[Input[_]] = _inputs.values

  override protected def addInputImpl(input: Input[_], immediate: Boolean): Unit = {
    // An input with an inputId already in the map replaces the earlier entry, and the earlier
    // input is neither flushed nor stopped.
    _inputs += input.inputId -> input
    input.setBladePipeline(bladePipeline)
  }

  override protected def removeInputImpl(inputId: String): Unit = {
    // Stats are flushed while the input is still in the map, and an unknown id does nothing.
    _inputs.get(inputId).foreach(_.flushStats())
    _inputs -= inputId
  }

  override def getInput(inputId: String): Option[Input[_]] = _inputs.get(inputId)

  def handleInputsImpl(inputs: Iterable[Input[_]], immediate: Boolean): Unit = inputs.foreach(input => addInput(input, immediate))

  override def start: Unit = {
    for (input <- inputs) {
      input.setBladePipeline(bladePipeline)
    }
  }

  override def stop(gracePeriod: Int): Unit = {
    inputs.foreach{input =>
      input.flush()
      input.stop()
    }
  }

}
