/*
 * Holds a table of syslog facility codes 0 to 23 and their names; a lookup outside that range
 * gives None.
 */
package com.quavenor.collector.util

object SyslogFacilities {
  /**
   * Names repeat (4 and 10, 9 and 15), so a name cannot be mapped back to one code.
   */
  val facilityMapping = Map(
    0 -> "kernel messages",
    1 -> "user-level messages",
    2 -> "mail system",
    3 -> "system daemons",
    4 -> "security/authorization messages",
    5 -> "messages generated internally by syslogd",
    6 -> "line printer subsystem",
    7 -> "network news subsystem",
    8 -> "UUCP subsystem",
    9 -> "clock daemon",
    10 -> "security/authorization messages",
    11 -> "FTP daemon",
    12 -> "NTP subsystem",
    13 -> "log audit",
    14 -> "log alert",
    15 -> "clock daemon",
    16 -> "local use 0  (local0)",
    17 -> "local use 1  (local1)",
    18 -> "local use 2  (local2)",
    19 -> "local use 3  (local3)",
    20 -> "local use 4  (local4)",
    21 -> "local use 5  (local5)",
    22 -> "local use 6  (local6)",
    23 -> "local use 7  (local7)"
  )

  /**
   * For example, 17 gives Some with the local1 name, and 24 gives None.
   */
  def getFacilityName(facility: Int): Option[String] = {
    facilityMapping.get(facility)
  }
}
