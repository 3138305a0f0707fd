/*
 * Fulfils the blade inputs handler contract with empty start, stop and handling methods and an
 * always-empty inputs list, so inputs passed to it are dropped.
 */
package com.quavenor.collector.blade.script

import com.quavenor.collector.blade.BladeInputsHandler
import com.quavenor.collector.input.Input

class NoOpBladeInputHandler extends BladeInputsHandler {
  def start {
    // do nothing
  }
 override def stop(gracePeriod: Int) {
    // do nothing
  }

  override def handleInputsImpl(inputs: Iterable[Input[_]], immediate: Boolean) {
    // do nothing
  }

  override def inputs: Iterable[Input[_]] = Seq()
}
