/*
 * Turns a JSON release descriptor into a CollectorRelease that holds the version, priority, size,
 * the files to install and optional commands to run before and after staging. The companion apply
 * reads a Jackson JsonNode field by field and builds one CollectorResource per entry of the
 * "files" array. Required fields are read directly, while "priority" and the four command keys
 * fall back when absent. Each resource works out its destination through getPath.
 */
package com.quavenor.collector.upgrade

import com.fasterxml.jackson.databind.JsonNode
import com.quavenor.util.collector.CollectorVersion
import com.quavenor.util.collector.MediaType
import com.quavenor.util.collector.MediaType.MediaType
import scala.jdk.CollectionConverters._

case class CollectorResource (name: String,
                              md5: String,
                              source: String,
                              target: String,
                              media: MediaType,
                              versionSpecific: Boolean) {

  /**
   * Joins target and name with a slash, so target "config" and name "collector.properties" give
   * "config/collector.properties", and target "." gives "./collector.jar".
   */
  def getPath = "%s/%s".format(target, name)

}

case class CollectorRelease (version: CollectorVersion,
                             priority: Int,
                             size: Long,
                             resources: List[CollectorResource],
                             beforeStagingBashCmd: Option[String],
                             beforeStagingWindowsCmd: Option[String],
                             afterStagingBashCmd: Option[String],
                             afterStagingWindowsCmd: Option[String])

object CollectorRelease {

  /**
   * Used only when the descriptor has no "priority" key.
   */
  val defaultPriority = 5

  def apply(config: JsonNode): CollectorRelease = {
    /*
      {"version":"19.140-6",
       "files":[
          {"name":"collector.jar",
           "md5":"32cdeaaebfea7b1eb6bdf63add50bf98",
           "source":"../19.140-6/collector.jar",
           "target":".",
           "media":"jar",
           "versionSpecific":true},
          {"name":"collector.properties",
           "md5":"670891117dd9f89761848636961e02c8",
           "source":"licenses/collector.properties",
           "target":"config",
           "media":"licenses",
           "versionSpecific":false},
          {"name":"collector",
           "md5":"539d81c2695565f406a0a82748a35b57",
           "source":"unix/bin/collector",
           "target":"..",
           "media":"unix_bin",
           "versionSpecific":false},
          {"name":"collector.bat",
           "md5":"cabd6a9d0cf0d3f120eb3cfc470c687b",
           "source":"windows/bin/collector.bat",
           "target":"..",
           "media":"windows_bin",
           "versionSpecific":false}],
        "size":565855186}
    */

    val version = CollectorVersion(config.get("version").textValue())

    // "version", "size" and "files" must be present, because get returns null for a missing key
    // and the following call then fails.
    val size = config.get("size").longValue()

    val priorityNode = config.get("priority")
    // A descriptor with "priority":3 yields 3, and one without the key yields 5.
    val priority = if(priorityNode == null) defaultPriority else priorityNode.intValue()

    // Keeps document order, and the lambda parameter shadows the outer config, so the fields below
    // are read from each file entry.
    val files = config.get("files").elements.asScala.toList.map(config => {
      CollectorResource(
        config.get("name").textValue(),
        config.get("md5").textValue(),
        config.get("source").textValue(),
        config.get("target").textValue(),
        MediaType.withName(config.get("media").textValue()),
        config.get("versionSpecific").booleanValue())
    })

    // Option wraps the null that get returns for an absent key as None, so unset commands stay
    // empty.
    val beforeStagingBashCmd = Option(config.get("beforeStagingBashCmd")).map(_.textValue())
    val beforeStagingWindowsCmd = Option(config.get("beforeStagingWindowsCmd")).map(_.textValue())

    val afterStagingBashCmd = Option(config.get("afterStagingBashCmd")).map(_.textValue())
    val afterStagingWindowsCmd = Option(config.get("afterStagingWindowsCmd")).map(_.textValue())

    CollectorRelease(version, priority, size, files, beforeStagingBashCmd, beforeStagingWindowsCmd, afterStagingBashCmd, afterStagingWindowsCmd)
  }

}
