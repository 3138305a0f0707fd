/*
 * Holds the collector installer's settings as mutable string bean properties, read and written by
 * name through reflection. loadProperties reads two properties files and pushes each key through
 * setVariable, which calls the matching Scala setter. getProperties and saveProperties write the
 * non-null string fields back to disk, and keys that match no field go to additionalConfig and a
 * second file. getInstall4JOptions turns the fields that carry an Install4JAnnotation "arg" into
 * "-V" command-line options.
 */
package com.quavenor.collector.installer

import java.io._
import java.util.Properties

import com.quavenor.collector.canonical.reflect.ReflectionHelper
import com.quavenor.util.log.Logging
import org.apache.commons.configuration2.PropertiesConfiguration

import scala.beans.BeanProperty

/**
 * Installer settings, loaded from and saved to properties files.
 */
class InstallerSettings(
                         @BeanProperty var name: String = null,
                         @BeanProperty var url: String = null,
                         @BeanProperty var sources: String = null,
                         @BeanProperty var blades: String = null,
                         @BeanProperty var accessid: String = null,
                         @BeanProperty var accesskey: String = null,
                         @BeanProperty var syncSources: String = null,
                         @BeanProperty var forwardingRules: String = null,
                         @BeanProperty var proxyHost: String = null,
                         @BeanProperty var proxyPort: String = null,
                         @BeanProperty var proxyUser: String = null,
                         @BeanProperty var proxyPassword: String = null,
                         @BeanProperty var proxyNtlmDomain: String = null,
                         @BeanProperty var token: String = null,
                         @BeanProperty var home: String = null,
                         @BeanProperty var ephemeral: String = null,
                         @BeanProperty var installerMode: String = null,
                         @BeanProperty var disableUpgrade: String = null,
                         @BeanProperty var enableScriptSource: String = null,
                         @BeanProperty var enableActionSource: String = null,
                         @BeanProperty var clobber: String = null,
                         @BeanProperty var instructionMode: String = null,
                         @BeanProperty var hostName: String = null,
                         @BeanProperty var timeZone: String = null,
                         @BeanProperty var category: String = null,
                         @BeanProperty var targetCPU: String = null,
                         @BeanProperty var description: String = null,
                         @BeanProperty var skipAccessKeyRemoval: String = null,
                         @BeanProperty var fields: String = null,
                         @BeanProperty var fipsJce: String = null,
                         @BeanProperty var restForwardMetadata: String = null,
                         val configFile: InstallerHelperConfig = new InstallerHelperConfig()
                       ) extends Logging {
  /**
   * Keys that addAdditionalConfig drops, so these never reach the additional properties file.
   */
  val excludedVariables: Set[String] = Set("authRetryCount", "collector.secureFiles", "collector.useClobber", "confirmation.summary",
    "collector.isUpgrade", "collector.customURL", "settings.confirmed", "installMethod", "collector.useCustomURL",
    "collector.useFipsJce", "collector.useSyncSources", "collector.useEphemeral", "collector.addSources",
    "collector.runAsCustomUser", "timeZoneIndex", "proxy.required", "targetCPUIndex", "collector.jreLocation",
    "runAs.username", "winRunAs.password", "sumo.token")

  /**
   * A map of Install4J annotation argument to the name of the annotated field
   */
  val install4JToFieldName: Map[String, String] = (ReflectionHelper.getAllTermSymbols(classOf[InstallerSettings]) map {
    term =>
      val fieldName: String = ReflectionHelper.fieldName(term)
      // The Option is kept as the map key, so the collect below keeps only annotated fields. If
      // two fields share one arg, the later entry replaces the earlier one.
      val argOpt = ReflectionHelper.findAnnotationsForSymbol(term, classOf[Install4JAnnotation]) flatMap {
        annotations => annotations.get("arg") map { annotation => annotation.toString }
      }

      argOpt -> fieldName
  }).toMap collect {
    case (Some(arg), fieldName) => arg -> fieldName
  }

  /**
   * Holds keys that match no field, filled by addAdditionalConfig and written only by
   * saveProperties.
   */
  val additionalConfig: scala.collection.mutable.Map[String, String] = scala.collection.mutable.Map.empty

  /**
   * Passes null for name and uses the defaults for every other parameter, including a new
   * InstallerHelperConfig.
   */
  def this() = this(null)

  /**
   * A Scala var's getter is a public method with the field's own name, so this reads the field. It
   * throws NoSuchElementException when no such method exists.
   */
  def getVariable(name: String): Any = {
    this.getClass.getMethods.find(_.getName == name).get.invoke(this)
  }

  /**
   * Only a "false" value is translated. "disableScriptSource=true" keeps its name, finds no setter
   * and is warned about and ignored.
   */
  def setVariable(name: String, value: String): Unit = {
    // Translate install4j "disable" properties to collector installer required "enable" params
    val (actualName: String, actualValue: String) = if (name == "disableScriptSource" && value == "false") {
      ("enableScriptSource", "true")
    } else if (name == "disableActionSource" && value == "false") {
      ("enableActionSource", "true")
    } else {
      (name, value)
    }
    // Scala compiles the setter of var x as "x_$eq", so a name without a var falls to the warning
    // case.
    this.getClass.getMethods.find(f => f.getName == actualName + "_$eq") match {
      case Some(i) => i.invoke(this, actualValue)
      case None => warn("Method for property '" + actualName + "' not found. Ignoring.")
    }
  }

  /**
   * The declared fields also include the sets, maps and configFile, and the isInstanceOf[String]
   * filter drops them. The keys are Scala field names, not install4j args.
   */
  def getProperties: Map[String, Any] = {
    Map(this.getClass.getDeclaredFields.map(f => {
      f.setAccessible(true)
      f.getName -> f.get(this)
    }): _*).filter(_._2 != null).filter(_._2.isInstanceOf[String])
  }

  /**
   * Both files are truncated and rewritten. The additional file is left untouched when
   * additionalConfig is empty, so a stale copy can remain.
   */
  def saveProperties(propertiesFile: File, additionalPropertiesFile: File): Unit = {
    val props = new java.util.Properties()
    for ((key, value) <- getProperties) {
      props.setProperty(key, value.toString)
    }
    val propertiesFileOut = new FileOutputStream(propertiesFile, false)
    try props.store(propertiesFileOut, "") finally propertiesFileOut.close()

    if (!additionalConfig.isEmpty) {
      val props = new PropertiesConfiguration
      for ((key, value) <- additionalConfig) {
        props.setProperty(key, value)
      }
      val additionalPropertiesFileOut = new FileOutputStream(additionalPropertiesFile, false)
      val additionalPropertiesWriter = new PrintWriter(additionalPropertiesFileOut)
      // Closing the PrintWriter also closes the FileOutputStream under it.
      try props.write(additionalPropertiesWriter) finally additionalPropertiesWriter.close()
    }
  }

  /**
   * Accepts either form of a name: an install4j arg such as a key in the map, or the field name it
   * maps to.
   */
  def fieldExists(fieldName: String): Boolean = {
    install4JToFieldName.contains(fieldName) || install4JToFieldName.values.toList.contains(fieldName)
  }

  /**
   * Keeps a key only if it is not a known field, not a "sys." key and not in excludedVariables.
   */
  def addAdditionalConfig(key: String, value: String): Unit = {
    if (!fieldExists(key) && !key.startsWith("sys.") && !excludedVariables.contains(key)) {
      additionalConfig.put(key, value)
    }
  }

  def removeAccessKeyFromFile(fileName: String): Unit = removeProperties(Set("accesskey"), fileName)

  /**
   * Does nothing if the file is missing. Properties.store rewrites the whole file, so its comments
   * and key order are lost, and any failure is only logged.
   */
  private def removeProperties(keys: Set[String], fileName: String): Unit = {
    val file = new File(fileName)
    val props = new Properties()

    try {
      if (file.exists) {
        val fileIn = new FileInputStream(file)
        try props.load(fileIn) finally fileIn.close()
        keys.foreach(props.remove)
        val fileOut = new FileOutputStream(file)
        try props.store(fileOut, "") finally fileOut.close()
        info(s"Removed properties $keys from file $fileName")
      }
    } catch {
      case e: Exception =>
        error(e, s"Unable to remove properties $keys from file $fileName")
    }
  }

  /**
   * Both files load into one Properties object. The installer file loads second, so its value wins
   * for a key found in both.
   */
  def loadProperties(): Unit = {
    val legacyConfigFile = new File(configFile.sumoConfFile)
    val installerConfigFile = new File(configFile.userPropertiesFile)
    val props = new Properties()
    try {
      if (legacyConfigFile.exists) {
        val legacyIn = new FileInputStream(legacyConfigFile)
        try props.load(legacyIn) finally legacyIn.close()
      }
      if (installerConfigFile.exists) {
        val installerIn = new FileInputStream(installerConfigFile)
        try props.load(installerIn) finally installerIn.close()
      }
    } catch {
      // A read failure is only printed, and the keys loaded before it are still applied below.
      case _: Exception => println("Unable to load configuration file")
    }

    // Each key is applied through setVariable, so keys that match no field log a warning and are
    // otherwise dropped.
    val propertyEnumeration = props.propertyNames
    while (propertyEnumeration.hasMoreElements) {
      val propertyKey = propertyEnumeration.nextElement().toString
      val propertyValue = props.getProperty(propertyKey)
      setVariable(propertyKey, propertyValue)
    }
  }

  /**
   * Only annotated fields holding non-null strings are emitted. For example, arg "a.b" mapped to a
   * field set to "x" yields "-Va.b=x".
   */
  def getInstall4JOptions: Iterable[String] = {
    install4JToFieldName map {
      case (install4jName, fieldName) => install4jName -> getVariable(fieldName)
    } filter {
      keyVal => keyVal._2 != null
    } filter {
      keyVal => keyVal._2.isInstanceOf[String]
    } map {
      pair => "-V" + pair._1 + "=" + pair._2
    }
  }
}
