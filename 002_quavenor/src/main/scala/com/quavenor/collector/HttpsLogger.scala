/*
 * Sends the collector's own log output to a remote HTTP endpoint through an appender on the root
 * logger configuration, and raises chosen loggers to DEBUG for a time. enable builds and attaches
 * the appender once, taking the endpoint and the two source ids stored in volatile fields at that
 * moment. Later calls to the setters update both the stored fields and any live appender.
 * setDebugLevel first restores the levels saved by DebugLoggerSnapshots on its previous call, then
 * raises the new set. disable detaches and stops the appender, so a later enable builds a fresh
 * one.
 */
package com.quavenor.collector

import java.util.concurrent.atomic.AtomicBoolean

import com.quavenor.interchange.types.CollectorId
import com.quavenor.log4j.QuaveNorAppender
import com.quavenor.util.collector.LoggerSet
import com.quavenor.util.log.Logging
import com.quavenor.util.types.CustomerId
import org.apache.logging.log4j.core.filter.ThresholdFilter
import org.apache.logging.log4j.core.layout.PatternLayout
import org.apache.logging.log4j.{Level, LogManager}

object HttpsLogger extends Logging {
  @volatile
  private var endpoint : String = _

  @volatile
  private var collectorIdString = "CollectorLog"

  @volatile
  private var customerIdString = "CustomerId"

  private val enabled: AtomicBoolean = new AtomicBoolean(false)

  private val loggerSnapshot = new DebugLoggerSnapshots()

  private val NTLM_AUTH: String = "ntlm"
  private val BASIC_AUTH: String = "basic"

  private val ctx = LogManager.getContext(false).asInstanceOf[org.apache.logging.log4j.core.LoggerContext]
  private val config = ctx.getConfiguration
  private val loggerConfig = config.getLoggerConfig("")

  var httpAppenderOpt: Option[QuaveNorAppender] = None

  def enable(): Unit = {
    // compareAndSet lets only one caller build the appender; when the disable property is set,
    // enabled stays false.
    if (CollectorProperties.DiagnosticHttpAppenderDisable.get() || !enabled.compareAndSet(false, true)) {
      return
    }


    info(s"Enabling diagnostic collector logging into endpoint $endpoint")

    val layout = PatternLayout.newBuilder()
      .withPattern("%d{yyyy-MM-dd HH:mm:ss,SSS ZZZZ} [%t] %-5p %c - %m%n")
      .build()

    val proxyHost = System.getProperty("https.proxyHost")
    val proxyPort = System.getProperty("https.proxyPort")
    // A missing or non-numeric proxy port becomes 0.
    val proxyPortInt: Int = Option(proxyPort).flatMap(s => scala.util.Try(s.toInt).toOption).getOrElse(0)
    val proxyUser = System.getProperty("https.proxyUser")
    val proxyPassword = System.getProperty("https.proxyPassword")

    val ntlmDomain = System.getProperty("https.proxyNtlmDomain")
    // A domain property selects NTLM even without user or password; basic needs both user and
    // password, and with neither case the proxy gets no auth.
    val (proxyAuth, proxyDomain) = if (ntlmDomain != null) {
      (NTLM_AUTH, ntlmDomain)
    } else if (proxyUser != null && proxyPassword != null) {
      (BASIC_AUTH, null)
    } else {
      (null, null)
    }

    val filter = ThresholdFilter.createFilter(Level.INFO, null, null)
    val httpAppender =
      QuaveNorAppender.newBuilder()
        .setName("sumoHttpAppender")
        .setUrl(endpoint)
        .setLayout(layout)
        .setFilter(filter)
        .setSourceName(collectorIdString)
        .setSourceCategory(customerIdString)
        .setSourceHost(null)
        .setProxyAuth(proxyAuth)
        .setProxyHost(proxyHost)
        .setProxyPort(proxyPortInt)
        .setProxyUser(proxyUser)
        .setProxyPassword(proxyPassword)
        .setProxyDomain(proxyDomain)
        .build()

    httpAppender.start()
    httpAppenderOpt = Some(httpAppender)

    // The appender is registered with the configuration and attached to the root logger config
    // (name ""), and updateLoggers makes running loggers use it.
    config.addAppender(httpAppender)
    loggerConfig.addAppender(httpAppender, Level.INFO, null)
    ctx.updateLoggers()
  }

  def setDebugLevel(loggerSet: LoggerSet) {
    val loggers = loggerSet.loggers
    // Reverting before marking means the saved level is the one in effect before any raise: a call
    // with {a} then {b} restores a, saves b's level, then raises b.
    loggerSnapshot.revertPastChanges()
    loggerSnapshot.markChanges(loggers)

    loggers foreach {
      logger =>
        info(s"Beginning DEBUG level logging for $logger")
        org.apache.logging.log4j.core.config.Configurator.setLevel(logger, Level.DEBUG)
    }

    httpAppenderOpt.foreach { httpAppender =>
      // An empty set drops the appender back to INFO; it is removed and re-added because its level
      // is set when attached.
      val logLevel = if (loggers.isEmpty) Level.INFO else Level.DEBUG
      loggerConfig.removeAppender(httpAppender.getName)
      loggerConfig.addAppender(httpAppender, logLevel, null)
      ctx.updateLoggers()
    }
  }

  def disable() {
    // Only the call that flips true to false tears down, so repeated disables do nothing.
    if (enabled.compareAndSet(true, false)) {
      info(s"Disabled diagnostic collector logging into endpoint $endpoint ")
      httpAppenderOpt.foreach { appender =>
        config.getRootLogger().removeAppender(appender.getName)
        appender.stop()
      }
      httpAppenderOpt = None
    }
  }

  def setUrl(url: String): Unit = {
    // An unchanged URL is ignored; a new one is kept even with no appender and is used by the next
    // enable.
    if (url != endpoint) {
      info(s"Diagnostic collector logging endpoint has changed to $url")

      endpoint = url
      httpAppenderOpt.foreach { appender =>
        appender.setUrl(endpoint)
      }
    }
  }

  def setCollectorId(collectorId: CollectorId): Unit = {
    collectorIdString = collectorId.toString
    // Both ids are pushed together so the appender always holds the current pair.
    httpAppenderOpt.foreach { appender =>
      appender.setSourceName(collectorIdString)
      appender.setSourceCategory(customerIdString)
    }
  }

  def setCustomerId(customerId: CustomerId): Unit = {
    customerIdString = customerId.toString
    httpAppenderOpt.foreach { appender =>
      appender.setSourceName(collectorIdString)
      appender.setSourceCategory(customerIdString)
    }
  }
}

class DebugLoggerSnapshots extends Logging {
  type LoggerName = String

  /**
   * Entries are never removed, so each revert restores every logger marked so far.
   */
  private val changes = new collection.mutable.HashMap[LoggerName, Option[Level]]

  def markChanges(loggers: Iterable[LoggerName]): Unit = {
    loggers.foreach { logger =>
      // A null level is stored as None.
      changes(logger) = Option(LogManager.getLogger(logger).getLevel)
    }
  }

  def revertPastChanges(): Unit = {
    val defaultLevel = LogManager.getRootLogger.getLevel
    changes.foreach {
      case (loggerName, logLevel) =>
        // None falls back to the root logger's level.
        org.apache.logging.log4j.core.config.Configurator.setLevel(loggerName, logLevel.getOrElse(defaultLevel))
    }
  }
}
