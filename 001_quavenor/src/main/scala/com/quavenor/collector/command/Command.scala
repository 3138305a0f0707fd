/*
 * Defines the commands a collector can receive and converts them to and from JSON. Each command is
 * a case class with a mutable id. Several also have a no-argument constructor and bean accessors
 * so XML binding can build them. The Command object's json4s formats list every concrete command,
 * so toJson records the class and fromJson rebuilds it as a Command. SourceType is XML-bound but
 * is not a Command and has no type hint.
 */
package com.quavenor.collector.command

import javax.xml.bind.annotation.XmlRootElement

import org.json4s.native.Serialization._
import org.json4s.{DefaultFormats, FullTypeHints}

import scala.beans.BeanProperty

@XmlRootElement trait Command {
  var id: String
}

case class StartCommand(var id: String = "", timeout: Long) extends Command
case class StopCommand(var id: String = "") extends Command

@XmlRootElement
case class FileMatchingCommand(@BeanProperty var id: String = "",
                               @BeanProperty var paths: Array[String],
                               @BeanProperty var limitPerPath: Int = 50) extends Command {
  /**
   * The no-argument constructor for XML binding leaves paths empty, and limitPerPath takes its
   * default of 50.
   */
  def this() = this("", Array[String]())
  /**
   * This is overridden because an Array prints its identity, not its elements; paths
   * Array("/a","/b") prints as Array(/a,/b).
   */
  override def toString = s"FileMatchingCommand(id='$id', paths='Array(${paths.mkString(",")})', limitPerPath='$limitPerPath')"
}

case class UnsupportedCommand(var id: String = "") extends Command

@XmlRootElement
case class FetchConfigCommand(@BeanProperty var id: String = "") extends Command {
  def this() = this("")
}

@XmlRootElement
case class SourceType(@BeanProperty var sourceType: String) {
  def this() = this("")
}

@XmlRootElement
case class FetchWindowsEventsCommand(@BeanProperty var id: String = "") extends Command {
  def this() = this("")
}

@XmlRootElement
case class RestartCollectorCommand(@BeanProperty var id: String = "") extends Command {
  def this() = this("")
}

object Command {
  // Full type hints record the concrete class, so fromJson can rebuild the right command type
  implicit val formats = DefaultFormats.withHints(FullTypeHints(List(classOf[StartCommand],
    classOf[StopCommand], classOf[FileMatchingCommand], classOf[FetchConfigCommand],
    classOf[UnsupportedCommand], classOf[FetchWindowsEventsCommand],
    classOf[RestartCollectorCommand])))

  def toJson(command: Command): String = {
    write(command)
  }

  def fromJson(json: String): Command = {
    // The type hint written by toJson picks the concrete class, since the trait itself cannot be
    // instantiated.
    read[Command](json)
  }
}
