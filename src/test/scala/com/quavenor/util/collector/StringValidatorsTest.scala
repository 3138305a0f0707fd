package com.quavenor.util.collector

import com.quavenor.util.collector.StringValidators._
import com.quavenor.util.configuration.{SimpleObfuscator, SimpleObfuscatorWithSalt, StableObfuscator}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Try

class StringValidatorsTest {

  @Test def regexSyntaxAndGroups(): Unit = {
    assertEquals(ValidRegex, validateRegex(".*error.*"))
    assertEquals(InvalidRegex, validateRegex("(unclosed"))
    // Null gives InvalidRegex rather than an exception.
    assertEquals(InvalidRegex, validateRegex(null))
    // hash/mask filters and timestamp locators ask for a capturing group
    assertEquals(ValidRegex, validateRegex("id=(\\d+)", Some(true)))
    // Some(true) needs a capturing group, and a non-capturing (?:) group does not count;
    // Some(false) rejects a capturing group.
    assertEquals(MismatchingGroupCount, validateRegex("id=\\d+", Some(true)))
    assertEquals(MismatchingGroupCount, validateRegex("id=(?:\\d+)", Some(true)))
    assertEquals(MismatchingGroupCount, validateRegex("(a)", Some(false)))
    assertFalse(InvalidHashOrMaskRegex.isSuccess || InvalidWholeLineMatch.isSuccess)
  }

  @Test def timestampFormats(): Unit = {
    assertTrue(isValidTimestamp("yyyy-MM-dd HH:mm:ss"))
    assertFalse(isValidTimestamp("  "))
    // 'b' is not a date pattern letter, so the format is rejected.
    assertFalse(isValidTimestamp("yyyy-bb"))
  }

  private def wildcardOk(path: String, allowEmpty: Boolean = false) =
    // The validators reject a path by throwing, so Try turns the result into a boolean.
    Try(WildcardPathValidator.validatePathExpression(path, allowEmpty)).isSuccess

  @Test def wildcardPaths(): Unit = {
    // Accepted: absolute Unix paths, ** as a whole segment or at the end, drive letters with
    // either separator, and UNC shares.
    Seq("/var/log/*.log", "/var/**/app*.log", "/var/log/**", "C:\\logs\\*.txt", "D:/logs/a.log", "\\\\host\\share\\*.log")
      .foreach(p => assertTrue(wildcardOk(p), p))
    // Rejected: null, empty, relative, a trailing separator, the root alone, ** inside a segment,
    // and ***.
    Seq(null, "", "var/log/*.log", "/var/log/", "/", "/var/a**/x.log", "/var/***/x.log")
      .foreach(p => assertFalse(wildcardOk(p), String.valueOf(p)))
    assertTrue(wildcardOk(" ", allowEmpty = true))
  }

  @Test def remotePaths(): Unit = {
    def ok(path: String) = Try(RemotePathValidator.validatePathExpression(path)).isSuccess
    assertTrue(ok("/var/log/messages"))
    // Remote paths must name one absolute file: wildcards and trailing separators are rejected.
    Seq(null, "", "var/log/messages", "/var/log/", "/var/log/*.log", "/var/log/a?.log").foreach(p => assertFalse(ok(p), String.valueOf(p)))
  }

  @Test def obfuscatorsRoundTrip(): Unit = {
    val text = "0000000000000001:k3y/with+odd=chars é"
    Seq(StableObfuscator, SimpleObfuscator, SimpleObfuscatorWithSalt).foreach { o =>
      assertEquals(text, o.unobfuscate(o.obfuscate(text)))
      assertNotEquals(text, o.obfuscate(text))
    }
    assertEquals(StableObfuscator.obfuscate(text), StableObfuscator.obfuscate(text))
  }
}
