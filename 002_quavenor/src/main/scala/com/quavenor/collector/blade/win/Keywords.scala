package com.quavenor.collector.blade.win

import scala.util.Try

object Keywords {
  private val KeywordsToStrings = Map[Long, String](
    0x0000000000000000L -> "None",
    0x0000000000010000L -> "Response Time",
    0x0000000000040000L -> "WDI Diag",
    0x0000000000080000L -> "SQM",
    0x0000000000100000L -> "Audit Failure",
    0x0000000000200000L -> "Audit Success",
    0x0000000000400000L -> "Correlation Hint",
    0x0000000000800000L -> "Classic"
  )

  def keywordValues(keyword: String): List[String] = {
    // A keyword needs the "0x" prefix and more than 8 characters, otherwise the list is empty.
    if (keyword.length <= 8 || !keyword.startsWith("0x")) {
      return List()
    }

    // Keywords are 64-bit masks where only the top 32 bits have "reserved"
    // values. The bottom 32 bits are application-defined event identifiers
    // so we ignore them.
    val kwTop32 = keyword.slice(0, keyword.length - 8)
    // "0x0010000000000000" parses to 0x100000, which gives "Audit Failure". An unparseable value
    // gives None.
    val kwAsLong = Try(java.lang.Long.valueOf(kwTop32.slice(2, keyword.length), 16)).toOption

    var out: List[String] = List()

    for (kwVal <- kwAsLong) {
      KeywordsToStrings foreach {
        case (longVal, string) =>
          if ((longVal & kwVal) != 0) {
            out = string :: out
          }
      }
    }

    // If no known bit matched, the raw keyword is returned.
    if (out.isEmpty) {
      return List(keyword)
    }
    out
  }
}
