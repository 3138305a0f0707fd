package com.quavenor.collector.util

import java.io.File

import com.quavenor.util.log.Logging
import org.apache.commons.io.FileUtils
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

/**
  * Light-weight property file reader/writer
  * without escaping or sophisticated error handling.
  * The purpose of this class is to update an existing property
  * file while keeping the comments there.
  * For example, during update,
  * if a new property is available for saving,
  * this utility will append it to the end of the file.
  * If the property already exists in the file,
  * it will update the value,
  * but keep the comment on that line.
  */
class PropertyFile(
                    val encoding: String = "UTF-8"
                  ) extends mutable.HashMap[String, String] with Logging {

  val commentedKeys: ListBuffer[String] = new ListBuffer[String]()

  val includeItems: ListBuffer[String] = new ListBuffer[String]()

  def loadFrom(file: File): Unit = {
    commentedKeys.clear()
    includeItems.clear()
    if (file.exists) {
      for (line <- FileUtils.readLines(file, encoding).asScala) {
        parseLine(line.trim) match {
          case Some((key, value, _)) => put(key, value)
          case _ => /* SKIP */
        }
      }
    }
  }

  /**
   * Keys removed from the copy as they are written, so each appears once; later duplicate lines of
   * a key already written are kept unchanged.
   */
  def saveTo(file: File): Unit = {
    val copyOfMap = mutable.HashMap[String, String]() ++ this
    val newContent = new ListBuffer[String]()
    if (file.exists) {
      commentedKeys.clear()
      includeItems.clear()
      for (line <- FileUtils.readLines(file, encoding).asScala) {
        parseLine(line) match {
          case Some((key, _, comment)) =>
            copyOfMap.remove(key) match {
              case Some(newValue) =>
                // A null value drops the line. The trimmed comment is glued on: "a=1 # x" saved
                // with a=2 becomes "a=2# x".
                if (newValue != null) newContent += key + "=" + newValue + comment
              case None =>
                newContent += line
            }
          case None =>
            newContent += line
        }
      }
    }
    // Keys not found in the file are appended sorted, so output order does not depend on hash
    // order.
    for (key <- copyOfMap.keySet.toList.sorted) {
      copyOfMap.remove(key) match {
        case Some(newValue) => if (newValue != null) newContent += key + "=" + newValue
        case None => newContent += key + "="
      }
    }
    FileUtils.writeLines(file, encoding, newContent.asJavaCollection)
  }

  private def parseLine(line: String): Option[Tuple3[String, String, String]] = {
    val sharpIndex = line.indexOf('#')
    if (sharpIndex == 0) {
      val includePrefix = "#include "
      // Special case commented out key-value pairs
      // #prop=value
      if (line.contains('=')) {
        parseLine(line.substring(1)).foreach(prop => commentedKeys += prop._1)
      }
      else if (line.startsWith(includePrefix)) {
        includeItems += line.substring(includePrefix.length).trim
      }
      None
    }
    else {
      val (content, comment) = {
        // A '#' anywhere ends the value: "u=x#y" gives value "x", comment "#y".
        if (sharpIndex > -1) {
          (line.substring(0, sharpIndex).trim, line.substring(sharpIndex).trim)
        } else {
          (line.trim, "")
        }
      }
      val equalIndex = content.indexOf('=')
      // Splits at the first '=', so "a=b=c" gives value "b=c"; "=c" is skipped.
      if (equalIndex > 0) {
        val left = content.substring(0, equalIndex).trim
        val right = content.substring(equalIndex + 1).trim
        if (left.nonEmpty) Some(left, right, comment) else None
      } else {
        None
      }
    }
  }

}

object PropertyFile {

  def apply(file: File, encoding: String = "UTF-8") = {
    val prop = new PropertyFile(encoding)
    if (file.exists) {
      prop.loadFrom(file)
    }
    prop
  }

}
