/*
 * Merges several JSON config files into one object that holds a combined "sources" array, a single
 * api.version and an optional collector entry. mergeJsonIntoAJObject parses every file first, then
 * checks the version, then the collector, then gathers the sources. Any broken rule raises
 * UpdateFailedException.
 */
package com.quavenor.collector

import com.quavenor.collector.auth.UpdateFailedException
import org.json4s.native.JsonMethods._
import org.json4s.{JObject, JArray, JString, JValue}
import org.json4s.JsonAST.JNothing
import org.json4s.{DefaultFormats, JField}

object BladeSyncDirectorySerializer {

  val sourceWrapperName = "source"
  val sourceArrayWrapperName = "sources"
  val versionHeader = "api.version"
  val defaultApiVersion = JString("v1")
  val collectorWrapperName = "collector"

  private implicit val formats = DefaultFormats

  /**
   * Each content must parse to a JSON object. A parse error, or a top level that is not an object
   * (the cast fails), is rethrown with the file's path, so the first bad file stops the merge.
   */
  private def convertStringToJObject(contentAndNameList: List[FileContentAndPath]): List[JObject] = {
    contentAndNameList map { contentAndName =>
      try {
        parse(contentAndName.content).asInstanceOf[JObject]
      } catch {
        case ex: Exception => throw new UpdateFailedException(" * The json file " +
          contentAndName.absolutePath + " contains invalid value.", ex)
      }
    }
  }

  /**
   * With no files, the default v1 is used. Otherwise every file must carry api.version and all
   * must agree: files with v1 and v2 give two distinct values and throw.
   */
  private def getApiVersion(jsonList: List[JObject]): JValue = {
    jsonList match {
      case List() => defaultApiVersion
      case nonEmptyList => {
        val listOfApiVersion = nonEmptyList.map { json =>
          json \ versionHeader
        }
        if (listOfApiVersion.contains(JNothing)) {
          throw UpdateFailedException(" * The api version in json file is missing")
        }
        if (listOfApiVersion.distinct.length > 1) {
          throw UpdateFailedException(" * The api versions in json files are inconsistent")
        }
        listOfApiVersion.distinct.head
      }
    }
  }
  /**
   * At most one file may hold a collector entry; if none does, the result is None.
   */
  private def getCollectorInfo(jsonList: List[JObject]): Option[JValue] = {

    val collector = jsonList.map { json =>
      json \ collectorWrapperName
    } filter {
      _ != JNothing
    }

    if (collector.size > 1) {
      throw UpdateFailedException(" * Please specify the information of the collector in a single json file")
    }

    collector.headOption
  }

  /**
   * Single source values become whole elements, while each sources array is flattened: files
   * {source: X} and {sources: [Y, Z]} give [X, Y, Z].
   */
  private def getSourcesInfo(jsonList: List[JObject]): JArray = {

    val listOfSourcesWithSourceObject = jsonList.map { json =>
      json \ sourceWrapperName
    } filter {
      _ != JNothing
    }

    val listOfSourcesWithSourceArray = jsonList.map { json =>
      json \ sourceArrayWrapperName
    } filter {
      _ != JNothing
    }

    // entries of the source arrays are appended one by one after the single sources
    val combinedList = {
      if (!listOfSourcesWithSourceArray.isEmpty)
        listOfSourcesWithSourceObject ++ listOfSourcesWithSourceArray.flatMap(_.children)
      else
        listOfSourcesWithSourceObject
    }
    new JArray(combinedList)
  }

  /**
   * A missing collector is put in the result as JNothing rather than failing.
   */
  def mergeJsonIntoAJObject(contentAndName: List[FileContentAndPath]) = {
    val jsonList = convertStringToJObject(contentAndName)
    val apiVersion = getApiVersion(jsonList)
    val collectorInfo = getCollectorInfo(jsonList).getOrElse(JNothing)
    val sourcesInfo = getSourcesInfo(jsonList)
    JObject(List(JField(sourceArrayWrapperName, sourcesInfo), JField(versionHeader, apiVersion), JField(collectorWrapperName, collectorInfo)))
  }
}
