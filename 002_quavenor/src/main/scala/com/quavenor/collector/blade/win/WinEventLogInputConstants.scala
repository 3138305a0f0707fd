/*
 * Shared constants for Windows event log collection: WQL query templates with format placeholders,
 * record field names, sets of log names, size and retry limits, and a default set of event IDs
 * held as strings.
 */
package com.quavenor.collector.blade.win

object WinEventLogInputConstants {
  /**
   * WQL event subscription that matches each newly created Win32_NTLogEvent instance and exposes
   * it as TargetInstance.
   */
  val QUERY_FOR_ALL_LOG_EVENTS = "SELECT TargetInstance FROM __InstanceCreationEvent WHERE TargetInstance ISA " +
    "'Win32_NTLogEvent'"
  val QUERY_LOG_FILES_AND_NUMBER_OF_RECORDS = "SELECT LogfileName, NumberOfRecords FROM Win32_NTEventlogFile"
  /**
   * In these templates, %s takes a log file name and each %d takes a record number when the string
   * is filled with format.
   */
  val QUERY_LOG_NUMBER_OF_RECORDS = "SELECT NumberOfRecords FROM Win32_NTEventLogFile WHERE LogFileName='%s'"
  val QUERY_LOG_RECORD_BY_NUMBER = "SELECT RecordNumber FROM Win32_NTLogEvent WHERE logfile='%s' AND RecordNumber=%d"
  val QUERY_LOG_RECORD_BY_NUMBER_RANGE = "SELECT RecordNumber FROM Win32_NTLogEvent WHERE logfile='%s' AND " +
    "RecordNumber>=%d AND RecordNumber<=%d"
  /**
   * Both bounds are inclusive, so filling the template with 5 and 7 selects records 5, 6 and 7.
   */
  val QUERY_LOG_RANGE_EVENTS = "SELECT * FROM Win32_NTLogEvent WHERE logfile='%s' and RecordNumber >= %d and " +
    "RecordNumber <= %d"
  val RECORD_LOG_FILE_FIELD = "Logfile"
  val RECORD_NUMBER_FIELD = "RecordNumber"
  val RECORD_NUMBER_OF_RECORDS_FIELD = "NumberOfRecords"
  val TIME_GENERATED_FIELD = "TimeGenerated"
  val LOGFILES_NAME = "LogfileName"
  val FORWARDED_EVENTS = "ForwardedEvents"
  /**
   * Equals 4294967295, the largest unsigned 32-bit value.
   */
  val MAX_RECORD_NUMBER = (1L << 32) - 1
  val DEFAULT_LOG_FILES = "Others"

  val BASE_SET_LOG_FILES = Set("Security", "System", "Application")
  val MESSAGE_PREFIX = "instance of Win32_NTLogEvent"

  val MAX_QUERY_SIZE = 1000
  val MAX_RETRY_COUNT = 10

  val STANDARD_LOG_NAMES = Set("Security", "Application", "System")
  /**
   * Adds the same "Others" string that DEFAULT_LOG_FILES holds.
   */
  val STANDARD_LOG_NAMES_WITH_OTHERS = STANDARD_LOG_NAMES ++ Set("Others")

  val NO_MORE_ITEMS = "NO_MORE_ITEMS"

  val DEFAULT_DOMAIN_CONTROLLER_ALLOWLIST: Set[String] =
    Set(
      "4624",
      "4634",
      "4625",
      "4706",
      "4727",
      "4754",
      "4755",
      "4768",
      "4769",
      "4780",
      "4964"
    )
  /**
   * One semicolon-separated string of attribute names, not a collection.
   */
  val LIST_OF_EXCLUDED_ATTRIBUTES: String =
    "objectClass;cn;distinguishedName;whenCreated;objectGUID;" +
      "userAccountControl;lastLogon;pwdLastSet;primaryGroupID;" +
      "objectSid;accountExpires;sAMAccountName;objectCategory;operatingSystem;operatingSystemVersion"

}
