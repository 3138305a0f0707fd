/*
 * Stamps every message in each incoming group with this processor's blade id, then sends the same
 * group on to all output wires.
 */
package com.quavenor.collector.blade

import com.quavenor.collector.input.MessageGroup
import com.quavenor.util.pipeline.{Processor, Wire}

class BladeMessageProcessor(blade: Blade) extends Processor[MessageGroup, MessageGroup] {
  override def process(in: Wire[MessageGroup], messageGroup: MessageGroup, outs: Seq[Wire[MessageGroup]]): Unit = {
    for (message <- messageGroup.messages) {
      message.message.setBladeId(blade.id)
    }
    send (outs, messageGroup)
  }
}
