/*
 * Common base for blade input handlers that attaches quota enforcers to inputs before handing them
 * to a subclass. handleInputs and addInput each ask quotaEnforcement for an enforcer per input,
 * then delegate to handleInputsImpl or addInputImpl. The vars start null or false and are set from
 * outside after construction. Add, remove and lookup by id throw UnsupportedOperationException
 * unless overridden.
 */
package com.quavenor.collector.blade

import com.quavenor.collector.input.{Input, MessageGroup}
import com.quavenor.collector.quota.InputsQuotaEnforcement
import com.quavenor.util.log.Logging
import com.quavenor.util.pipeline.Pipeline

trait BladeInputsHandler extends Logging {

  var isMetrics: Boolean = false
  var bladeId: () => Long = null
  var bladePipeline: Pipeline[MessageGroup] = null
  /**
   * Null means no enforcement: both entry points then pass inputs on without enforcers.
   */
  var quotaEnforcement: InputsQuotaEnforcement = null

  def start
  def stop(gracePeriod: Int)

  def handleInputs(inputs: Iterable[Input[_]], immediate: Boolean) {
    try {
      if (quotaEnforcement != null) {
        inputs.foreach(input => {
          // The enforcer comes back as an Option, so for None the input is left unchanged; this
          // runs before handleInputsImpl so the implementation sees enforcers already attached.
          quotaEnforcement.quotaEnforcer(input.blockEvents, isMetrics).foreach(input.setQuotaEnforcer)
        })
      }

      handleInputsImpl(inputs, immediate)
    } catch {
      // A NullPointerException is logged as a warning and rethrown; any other exception from
      // enforcement or handleInputsImpl reaches the caller.
      case ex: NullPointerException =>
        warn("handleInputs: exception occurred" + ex)
        throw ex
    }
  }

  def addInput(input: Input[_], immediate: Boolean) {
    if (quotaEnforcement != null) {
      quotaEnforcement.quotaEnforcer(input.blockEvents, isMetrics).foreach(input.setQuotaEnforcer)
    }
    addInputImpl(input, immediate)
  }

  def removeInput(inputId: String): Unit = removeInputImpl(inputId)

  protected def handleInputsImpl(inputs: Iterable[Input[_]], immediate: Boolean)
  /**
   * The enforcer is attached in addInput before this default throws, so a handler without
   * per-input support still fails on each call.
   */
  protected def addInputImpl(input: Input[_], immediate: Boolean): Unit = {
    throw new UnsupportedOperationException
  }
  protected def removeInputImpl(inputId: String): Unit = {
    throw new UnsupportedOperationException
  }

  def getInput(inputId: String): Option[Input[_]] = {
    throw new UnsupportedOperationException
  }

  def inputs: Iterable[Input[_]]
}
