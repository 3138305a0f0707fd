/*
 * Abstract blade base holding mutable Active Directory inventory settings, run with one thread per
 * input; string settings default to empty and the last send time starts at -1.
 */
package com.quavenor.collector.blade.win

import com.quavenor.collector.blade.{Blade, BladeContext, OneThreadPerInputHandler}

abstract class WinActiveDirectoryInventoryBase(context: BladeContext) extends Blade(context, new OneThreadPerInputHandler()) {
  // default to 24 hrs
  var interval: Long = 86400000L

  var filter: String = ""

  var additionalAttr: String = ""

  var excludedAttr: String = ""

  var nameSuffixes: String = ""

  var lastADSendTime: Long = -1L

  var sourceCategory = "/cse/windows/inventory"
}
