/*
 * Models the results that collector commands send back and how each reports on itself. Every
 * result type implements CommandResult, so callers can ask whether it carries data with
 * hasResults, get a trimmed copy with cleanUp, and get problems with validate. Problems come back
 * as a KeyErrorValuesTuple whose key is a CollectorCommandErrors name. JSON goes through json4s
 * with class-name hints. The no-argument constructors let JAXB build the classes for XML.
 */
package com.quavenor.collector.command

import scala.beans.BeanProperty
import scala.jdk.CollectionConverters._

import javax.xml.bind.annotation.XmlRootElement
import org.json4s.native.Serialization.{write, read}
import org.json4s.{Formats, DefaultFormats, FullTypeHints}

/**
 * Always counts as having results; cleanUp returns the same instance and validate reports no
 * error.
 */
@XmlRootElement
case class UnsupportedResult(@BeanProperty commandId: String) extends CommandResult {
  // NOTE: Required for properly serializing to XML
  def this() = this("")

  override def hasResults = true
  override def cleanUp: CommandResult = this
  override def validate = KeyErrorValuesTuple()
}

/**
 * Behaves like UnsupportedResult, but also carries a text description of why execution failed.
 */
@XmlRootElement
case class FailedExecutionResult(@BeanProperty commandId: String,
                                 @BeanProperty description: String) extends CommandResult {
  // NOTE: Required for properly serializing to XML
  def this() = this("", "")

  override def hasResults = true
  override def cleanUp: CommandResult = this
  override def validate = KeyErrorValuesTuple()
}

/**
 * The no-argument constructor sets lastModified and size to -1.
 */
@XmlRootElement
case class MatchingFile(@BeanProperty canonicalName: String,
                        @BeanProperty lastModified : Long,
                        @BeanProperty size: Long) {
  // NOTE: Required for properly serializing to XML
  def this() = this("", -1L, -1L)
}

@XmlRootElement
case class PathExpressionFilesTuple(@BeanProperty pathExpression: String,
                                    @BeanProperty matchingFiles: Array[MatchingFile]) {

  // NOTE: Required for properly serializing to XML
  def this() = this("", null)
}

/**
 * @param files For each path expression that was received in command, there will
 *              be a tuple returned containing the list of matching files, and the
 *              original path expression.
 */
@XmlRootElement
case class FileMatchingResult(@BeanProperty commandId: String,
                              @BeanProperty files: Array[PathExpressionFilesTuple]) extends CommandResult {

  // NOTE: Required for properly serializing to XML
  def this() = this("", null)

  /**
   * True only for a non-null, non-empty array. An array whose tuples all have empty matchingFiles
   * still counts as having results.
   */
  override def hasResults = (files != null) && files.size > 0

  /**
   * Keeps commandId and drops tuples that matched nothing. For example, tuples with 2, 0 and 3
   * files leave the two non-empty ones in their original order.
   */
  override def cleanUp: CommandResult =
    FileMatchingResult(commandId,
      files.filter(tuple => tuple.matchingFiles.size > 0))

  /**
   * Checks for path expressions that did not match any files and were probably
   * incorrect.
   */
  override def validate = {
    val pathExpressionsWithoutFiles = files.
      filter(tuple => tuple.matchingFiles.size == 0).
      map(tuple => tuple.pathExpression)

    // Keys are numbered by position among the unmatched expressions only. If the second and fourth
    // expressions match nothing, the keys are path0 and path1. The map is converted to a
    // java.util.Map to fit KeyErrorValuesTuple.
    val values = pathExpressionsWithoutFiles.zipWithIndex.map {
      case (path, index) => ("path" + index, path)
    }.toMap.asJava
    // When every expression matched, the tuple has neither a key nor values. Otherwise the key is
    // the string "cim:invalid_path_expressions".
    if (values.isEmpty) KeyErrorValuesTuple()
    else KeyErrorValuesTuple(Some(CollectorCommandErrors.InvalidPathExpressions.toString),
      Some(values))
  }
}

@XmlRootElement
case class FetchWindowsEventsResult(@BeanProperty commandId: String,
                                    @BeanProperty events: Array[String]) extends CommandResult {

  // NOTE: Required for properly serializing to XML
  def this() = this("", null)

  /**
   * Same rule as FileMatchingResult: only a non-null, non-empty events array counts.
   */
  override def hasResults = (events != null) && events.size > 0

  override def cleanUp: CommandResult = this

  override def validate = KeyErrorValuesTuple()
}

/**
 * isAudited defaults to Some(false), both in the primary constructor and in the no-argument one.
 */
@XmlRootElement
case class RestartCommandResult(@BeanProperty commandId: String,
                                @BeanProperty status: String,
                                @BeanProperty lastRestartTime: Long,
                                @BeanProperty isAudited: Option[Boolean] = Some(false)) extends CommandResult {

  // NOTE: Required for properly serializing to XML
  def this() = this("", null, 0, Some(false))

  override def hasResults = true

  override def cleanUp: CommandResult = this

  override def validate = KeyErrorValuesTuple()
}

@XmlRootElement
trait CommandResult {
  def commandId: String
  def hasResults: Boolean
  def cleanUp: CommandResult
  def validate: KeyErrorValuesTuple
}

object CommandResult {
  /**
   * FullTypeHints makes write embed the fully qualified class name of each listed class.
   * read[CommandResult] uses that name to build the concrete case class.
   */
  implicit val formats: Formats = DefaultFormats.withHints(FullTypeHints(List(
    classOf[UnsupportedResult],
    classOf[FailedExecutionResult],
    classOf[FileMatchingResult],
    classOf[MatchingFile],
    classOf[FetchWindowsEventsResult],
    classOf[RestartCommandResult]
  )))

  def toJson(result: CommandResult): String = write(result)

  /**
   * Depends on the type hint written by toJson or an equivalent writer to choose the concrete
   * result class.
   */
  def fromJson(json: String): CommandResult = read[CommandResult](json)
}

object CollectorCommandErrors extends Enumeration {
  /**
   * Each value's name joins this prefix and a colon with a suffix, so toString gives strings like
   * "cim:permission_denied".
   */
  val prefix = "cim"

  val ConcurrentCommand = Value(s"$prefix:concurrent_command")
  val ChannelNotStarted = Value(s"$prefix:channel_not_started")
  val Unexpected = Value(s"$prefix:unexpected")
  val PermissionDenied = Value(s"$prefix:permission_denied")
  val NoResultsFound = Value(s"$prefix:no_results_found")
  val NoMatchingSourceType = Value(s"$prefix:no_matching_source_type")
  val InvalidPathExpressions = Value(s"$prefix:invalid_path_expressions")
  val NoCollectorFound = Value(s"$prefix:no_such_collector")
  val UpgradeRequired = Value(s"$prefix:upgrade_required")
  val RestartNotSupported = Value(s"$prefix:restart_not_supported")
  val MultipleRestartNotAllowed = Value(s"$prefix:multiple_restart_not_allowed")
  val RestartFailed = Value(s"$prefix:restart_failed")
  val CollectorNotAlive = Value(s"$prefix:collector_not_alive")
  val CollectorInUpgrading = Value(s"$prefix:collector_in_upgrading")
}

/**
 * Both fields None means validation found nothing. keyedError holds an error name, and values maps
 * keys such as path0 to the offending input.
 */
@XmlRootElement
case class KeyErrorValuesTuple(@BeanProperty keyedError: Option[String] = None,
                               @BeanProperty values: Option[java.util.Map[String, String]] = None) {

  // NOTE: Required for properly serializing to XML
  def this() = this(None, None)
}

/**
 * The given strings are what toString and withName use, such as "NOT-STARTED".
 */
object CollectorRestartStatus extends Enumeration {
  val NotStarted = Value("NOT-STARTED")
  val Started = Value("STARTED")
  val Succeeded = Value("SUCCEEDED")
  val Failed = Value("FAILED")
}

object CollectorRestartCommand {
  val id = "COLLECTOR-RESTART"
}
