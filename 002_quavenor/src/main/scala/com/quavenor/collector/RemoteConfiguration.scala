/*
 * Merges incoming key/value maps into a file-backed properties store: a key whose value is new or
 * changed fires its registered callback, either at once or batched for the optional context
 * runner, then the file is rewritten.
 */
package com.quavenor.collector

import org.apache.commons.configuration.PropertiesConfiguration
import java.io.File

class RemoteConfiguration(store:File, safeExecuteContext:(Set[() => Unit])=>Unit = null) extends PropertiesConfiguration(store) {

  private var listeners = Map[String, (Boolean, () => Unit)]()

  def listen(propertyName:String, toExecute:() => Unit, executeOnContext:Boolean = false) {
    listeners = listeners + (propertyName -> (executeOnContext, toExecute))
  }

  def parse(conf:Map[String, String]) {
    var executers = Set[() => Unit]()

    conf.foreach{pair =>
      val key = pair._1

      // diffSetProperty runs first, so each changed value is stored even when no listener is
      // registered for its key.
      if (diffSetProperty(key, pair._2) && listeners.contains(key)) {
        val (executeOnContext, function) = listeners(key)
        if(executeOnContext) executers += function
        else function()
      }
    }

    if (safeExecuteContext != null && executers.nonEmpty)
      safeExecuteContext(executers)

    save(store)
  }

  def diffSetProperty(key:String, value:AnyRef):Boolean = {
    var changed = false

    val prevValue = getString(key)

    if (prevValue == null) {
      addProperty(key, value)
      changed = true
    } else if (prevValue != value) {
      setProperty(key, value)
      changed = true
    }

    changed
  }
}
