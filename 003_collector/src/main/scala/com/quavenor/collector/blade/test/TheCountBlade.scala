/*
 * Builds TheCountInput entries from a JSON "postfixes" array or a flat string map, and
 * toConfiguration writes them back in the JSON shape. Each input runs on its own thread, and
 * TheMetricsCountBlade only changes the blade type to METRIC.
 */
package com.quavenor.collector.blade.test

import com.fasterxml.jackson.databind.JsonNode
import com.quavenor.collector.blade.{Blade, BladeContext, OneThreadPerInputHandler, StringMessages}
import com.quavenor.collector.canonical.BladeType.METRIC
import com.quavenor.collector.canonical.{BladeType => CanonicalBladeType}
import com.quavenor.collector.input.test.TheCountInput

import scala.jdk.CollectionConverters._
import scala.collection.mutable

class TheCountBlade(context: BladeContext = new BladeContext) extends Blade(context, new OneThreadPerInputHandler) with StringMessages {

  override def localParse(bladeObject: JsonNode): Iterable[TheCountInput] = {
    bladeObject.get("postfixes").elements.asScala.map(n => {
      new TheCountInput(n.get("maxCount").intValue, n.get("postfix").textValue, n.get("sleepTime").intValue)
    }).toSeq
  }

  override def parse(configuration: Map[String, String]): mutable.ArraySeq[TheCountInput] = {
    // A missing "postfixes" key yields ",", which splits to an empty array, so there are no
    // inputs; each postfix defaults to maxCount 1 and sleepTime -1, so "a,b" with a.maxCount=5
    // gives (5,a,-1) and (1,b,-1).
    val configurationWithDefault = configuration.withDefaultValue(",")

    configurationWithDefault("postfixes").split(",").map {
      postfix => new TheCountInput(
        configuration.getOrElse("%s.maxCount".format(postfix), "1").toInt,
        postfix,
        configuration.getOrElse("%s.sleepTime".format(postfix), "-1").toInt
      )
    }
  }

  override def toConfiguration: mutable.Map[String, Any] = {
    val bladeObject = super.toConfiguration

    bladeObject.put("postfixes", this.inputs.map { i =>
      // The cast throws if an input is not a TheCountInput; the keys written match those read by
      // localParse.
      val countInput = i.asInstanceOf[TheCountInput]
      Map("postfix" -> countInput.postfix, "maxCount" -> countInput.maxCount, "sleepTime" -> countInput.sleepTime)
    })

    bladeObject
  }
}

class TheMetricsCountBlade(context: BladeContext = new BladeContext) extends TheCountBlade(context) {
  override def bladeType: CanonicalBladeType.Value = METRIC
}
