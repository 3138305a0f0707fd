/*
 * Tails one remote file over SSH on one or more hosts, with one SshFileTailInput per host, all
 * sharing the blade's connection settings. localParse rebuilds inputs from stored JSON and accepts
 * both a per-host "files" array and an older single-host shape. parse applies a flat key/value
 * configuration. When any setting changed, or on its first call, it clears the current inputs,
 * while hosts that already had an input keep their position and training state. toConfiguration
 * writes the fields and per-input state that localParse reads back.
 */
package com.quavenor.collector.blade

import com.quavenor.collector.blade.wildcard.remote.SshAuthMethod
import com.fasterxml.jackson.databind.JsonNode
import com.quavenor.collector.util.JsonNode2Option

import scala.collection.mutable
import scala.jdk.CollectionConverters._

import com.quavenor.collector.input.SshFileTailInput
import com.quavenor.interchange.collector.v1.CollectorMetadata
import com.quavenor.util.Util.noop
import com.quavenor.util.collector.RemotePathValidator

class SshTailFileBlade(context: BladeContext) extends Blade(context, new OneThreadPerInputHandler) with StringMessages {
  private var userName: String = null
  private var fileName: String = null
  private var password: Option[String] = None
  private var keyPath: Option[String] = None
  private var keyPassword: Option[String] = None
  private var port = 22
  private var authMethod = SshAuthMethod.Password
  /**
   * Makes the first parse call clear the handler's inputs even when no setting differs from what
   * localParse loaded.
   */
  private var firstParse = true

  // an empty value counts as absent
  private def getOption(s: String, conf: Map[String, String]): Option[String] = conf.get(s) match {
    // So "" and a missing key both compare equal to a stored None in parse, and neither forces a
    // reset.
    case Some("") => None
    case Some(x) => Some(x)
    case None => None
  }

  override def localParse(configuration: JsonNode): Iterable[SshFileTailInput] = {
    userName = configuration.get("userName").textValue()
    fileName = configuration.get("fileName").textValue()

    // The expression is checked before any input is built from it.
    RemotePathValidator.validatePathExpression(fileName)

    keyPath = JsonNode2Option.jsonNodeString2OptionString(configuration.get("keyPath"))
    port = configuration.get("port").intValue()

    // here we try to see whether the stored configuration was in old style where we create an input per file or not.
    val fileNode = configuration.get("files")
    if (fileNode != null) {
      //for configuration is new format, files are stored in newer formats
      authMethod = SshAuthMethod.withName(configuration.get("authMethod").textValue())
      fileNode.elements().asScala.map(n => {
        val input = new SshFileTailInput(
          this,
          userName,
          n.get("hostName").textValue(),
          fileName,
          password,
          keyPath,
          keyPassword,
          authMethod,
          port,
          SSHBlade.permits)
        input.isInTraining = n.get("isInTraining").booleanValue()
        input.trainedPrefix = n.get("trainedPrefix").textValue()

        // Defaults to "0" when the stored entry has no linesRead.
        val storedPosition = if (n.get("linesRead")==null) "0"
        else
          n.get("linesRead").longValue().toString

        input.restoreLastStoredPosition(storedPosition)
        input.inode = n.get("inode").longValue()
        // toConfiguration never writes password or keyPassword, so these inputs are built with
        // whatever those fields hold, which is None unless parse ran earlier.
        input.noCredential = true
        input
      }).toIterable
    } else {
      //for older configuration, put in the older formats.
      authMethod = SshAuthMethod.Key
      val input = new SshFileTailInput(
        this,
        configuration.get("userName").textValue(),
        configuration.get("hostName").textValue(),
        configuration.get("fileName").textValue(),
        password,
        JsonNode2Option.jsonNodeString2OptionString(configuration.get("keyPath")),
        keyPassword,
        authMethod,
        configuration.get("port").intValue(),
        SSHBlade.permits)
      input.noCredential = true
      input :: Nil
    }
  }

  override def parse(configuration: Map[String, String]): Iterable[SshFileTailInput] = {
    var needReset = false
    // Every setting that differs from the held value sets needReset and is stored, so later inputs
    // use the new value.
    if (!configuration("userName").equals(userName)) {
      needReset = true
      userName = configuration("userName")
    }
    if (!configuration("fileName").equals(fileName)) {
      needReset = true
      fileName = configuration("fileName")
      RemotePathValidator.validatePathExpression(fileName)
    }
    if (!getOption("password", configuration).equals(password)) {
      needReset = true
      password = getOption("password", configuration)
    }
    if (!getOption("keyPath", configuration).equals(keyPath)) {
      needReset = true
      keyPath = getOption("keyPath", configuration)
    }
    if (!getOption("keyPassword", configuration).equals(keyPassword)) {
      needReset = true
      keyPassword = getOption("keyPassword", configuration)
    }
    if (configuration("authMethod") != authMethod.toString) {
      needReset = true
      authMethod = SshAuthMethod.withName(configuration("authMethod"))
    }
    // A missing port counts as 22, so with port 22 held and no "port" key there is no reset.
    if (port != configuration.getOrElse("port", "22").toInt) {
      needReset = true
      port = configuration.getOrElse("port", "22").toInt
    }

    // Snapshot taken before any reset, so per-host state survives clearing the handler's inputs
    // below.
    val existingInputs = mutable.Map.empty[String, SshFileTailInput]
    inputsHandler.inputs.foreach(in => {
      existingInputs(in.host) = in.asInstanceOf[SshFileTailInput]
    })

    if (firstParse || needReset) {
      // An empty set hands the handler no inputs to keep.
      inputsHandler.handleInputs(Set.empty, immediate = false)
      firstParse = false
    }

    // For example "a, b" yields inputs for hosts "a" and "b". Whitespace around each name is
    // trimmed before the lookup in existingInputs.
    configuration("hostName").split(",").map(hostName => {
      val hn = hostName.trim
      val input = new SshFileTailInput(this,
        userName,
        hn,
        fileName,
        password,
        keyPath,
        keyPassword,
        authMethod,
        port,
        SSHBlade.permits)

      existingInputs.get(hn) match {
        case Some(oldIn) =>
          input.isInTraining = oldIn.isInTraining
          input.trainedPrefix = oldIn.trainedPrefix
          // The old input's lines read become the new input's starting position, together with its
          // training state and inode.
          input.restoreLastStoredPosition(oldIn.linesRead.toString())
          input.inode = oldIn.inode
        case None => noop()
      }

      input
    }).toIterable
  }

  override def overrideSourceMetadata(inputMetadata: CollectorMetadata): MetadataRefresh = {
    val category = sourceMetadata.getCategory
    // True only when the category holds both "{{" and "}}", for example "app-{{host}}".
    val categoryFresh = category != null && category.toString.contains("{{") && category.toString.contains("}}")
    if(category != null && category != ""){
      inputMetadata.setCategory(category)
    }
    MetadataRefresh(hostRefresh = false, categoryRefresh = categoryFresh)
  }

  override
  def toConfiguration:mutable.Map[String, Any] = {
    val bladeObject = super.toConfiguration
    // One entry per input, with the keys the new-format branch of localParse reads.
    bladeObject.put("files", inputs.map (i => Map ("hostName" -> i.asInstanceOf[SshFileTailInput].hostname, "inode" -> i.asInstanceOf[SshFileTailInput].inode,
      "linesRead" -> i.savedPosition.toLong,
      "isInTraining" -> i.asInstanceOf[SshFileTailInput].isInTraining,
      "trainedPrefix" -> i.asInstanceOf[SshFileTailInput].trainedPrefix)))
    bladeObject.put("userName", userName)
    bladeObject.put("fileName", fileName)
    bladeObject.put("port", port)
    bladeObject.put("authMethod", authMethod.toString)
    // keyPath is written only when set, and localParse reads a missing keyPath back as None.
    if (keyPath != None)
      bladeObject.put("keyPath", keyPath.get)
    bladeObject
  }

}
