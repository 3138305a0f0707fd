/*
 * WMI COM constants: query flag bits, combined by addition at call sites, plus namespace and
 * locator names.
 */
package com.quavenor.collector.blade.win

object WMISessionConstants {
  val RETURN_IMMEDIATE: Int = 0x10
  val FORWARD_ONLY: Int = 0x20
  val WMI_DEFAULT_NAMESPACE: String = "ROOT\\CIMV2"
  val WBEM_SCRIPTING_LOCATOR: String = "WbemScripting.SWbemLocator"
  val LOCAL_WMI_DEFAULT_NAMESPACE: String = "winmgmts:root\\cimv2"
}
