/*
 * Makes syslog server events filterable as text: the raw bytes, stripped of trailing CR/LF, are
 * decoded with the implementer's encoding, and a filtered string is written back as the message of
 * the same event, which is returned.
 */
package com.quavenor.collector.blade

import com.quavenor.util.Util
import org.graylog2.syslog4j.server.SyslogServerEventIF

trait ServerEventFilterables {
  type T = SyslogServerEventIF

  def encoding: String

  def trimTrailingNewlines(bytes: Array[Byte]): Array[Byte] = {
    var pos = bytes.length - 1
    while (pos >= 0 && (bytes(pos) == '\n' || bytes(pos) == '\r')) {
      pos -= 1
    }

    // For "ab\r\n", pos ends at 1 and two bytes are dropped; all-newline input leaves pos at -1
    // and gives an empty array.
    if (pos < bytes.length - 1) {
      bytes.dropRight(bytes.length - 1 - pos)
    }
    else {
      bytes
    }
  }

  implicit def filterable: Filterable[SyslogServerEventIF] = new Filterable[SyslogServerEventIF] {
    override def asFilterableString(t: SyslogServerEventIF): FilterableString = {
      FilterableString(Util.asString(trimTrailingNewlines(t.getRaw), encoding))
    }

    override def fromFilterableString(string: FilterableString, oldValue: SyslogServerEventIF): SyslogServerEventIF = {
      oldValue.setMessage(string.string)
      oldValue
    }
  }
}
