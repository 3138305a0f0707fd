package com.quavenor.collector.auth

import java.io.{File, FileReader, FileWriter}
import java.util.Properties
import resource._

import com.quavenor.collector.CollectorProperties
import com.quavenor.collector.canonical.CollectorCredentials
import com.quavenor.interchange.types.CollectorId
import com.quavenor.util.Util
import com.quavenor.util.configuration.{SimpleObfuscator, SimpleObfuscatorWithSalt}
import com.quavenor.util.log.Logging
import com.quavenor.util.types.CustomerId

case class LocalCollectorCredentials(alias: String, credentials: CollectorCredentials) {
  def collectorId: CollectorId = credentials.collectorId
  def credentialId: String = credentials.credentialId
  def credentialKey: String = credentials.credentialKey
  def customerId: CustomerId = credentials.customerId
  /**
   * The credential key is left out, so the `info` logs in `store` and `delete` never print it.
   */
  override def toString = s"(alias: '$alias', credentialId: '$credentialId', collectorId: '$collectorId', customerId: '$customerId')"
}

trait LocalCollectorCredentialsStore {
  def load(alias: String): Option[LocalCollectorCredentials]

  def delete(alias: String)

  def store(creds: LocalCollectorCredentials)
}

class PropertiesCollectorCredentialStore(directory: File) extends LocalCollectorCredentialsStore with Logging {
  def load(alias: String): Option[LocalCollectorCredentials] = {
    existing(fileForAlias(alias)) match {
      case Some(file) =>
        try {
          val props = new Properties()
          // `managed` closes the reader when the block ends, even if `props.load` throws.
          for (in <- managed(new FileReader(file))) {
            props.load(in)
          }
          Some(fromProperties(alias, props))
        } catch {
          case ex: Exception =>
            error(ex, s"failed to load credentials from ${file.getCanonicalPath}")
            None
        }
      case None => None
    }
  }

  def delete(alias: String) {
    existing(fileForAlias(alias)) match {
      case Some(file) =>
        // The credentials are read before deletion so they can be logged; an unreadable file logs
        // as null.
        info(s"Deleting credentials ${load(alias).orNull}")
        if (!file.delete()) {
          throw new RuntimeException(s"fail to delete ${file.getCanonicalPath}")
        }
        info(s"Credentials in ${file.getCanonicalPath} is deleted")
      case None => Util.noop()
    }
  }

  def store(creds: LocalCollectorCredentials) {
    ensureDirectory()

    val file = fileForCreds(creds)

    // The old file is loaded only for this log line; null is printed when there was none.
    info(s"Overwriting earlier credentials ${load(creds.alias).orNull}")

    for (out <- managed(new FileWriter(file))) {
      toProperties(creds).store(out, "Auto generated.")
    }

    info(s"Stored credentials $creds to ${file.getAbsolutePath}")
  }

  private def fromProperties(alias: String, props: Properties): LocalCollectorCredentials = {
    var id = props.getProperty("id")
    var key = props.getProperty("key")
    // A missing flag defaults to false, so plain-text id and key are used as read.
    if(props.getProperty("obfuscated", "false").toBoolean) {
      if (CollectorProperties.fipsEnabled) {
        id = SimpleObfuscatorWithSalt.unobfuscate(id)
        key = SimpleObfuscatorWithSalt.unobfuscate(key)
      } else {
        id = SimpleObfuscator.unobfuscate(id)
        key = SimpleObfuscator.unobfuscate(key)
      }
    }

    // A missing apiId becomes -1; for example, a file holding only id and key yields collector id
    // -1.
    val apiId = Option(props.getProperty("apiId")).getOrElse("-1").toLong

    LocalCollectorCredentials(alias, CollectorCredentials(id, key, apiId))
  }

  private def toProperties(creds: LocalCollectorCredentials): Properties = {
    val result = new Properties()
    if (CollectorProperties.fipsEnabled) {
      result.put("id", SimpleObfuscatorWithSalt.obfuscate(creds.credentialId))
      result.put("key", SimpleObfuscatorWithSalt.obfuscate(creds.credentialKey))
    } else {
      result.put("id", SimpleObfuscator.obfuscate(creds.credentialId))
      result.put("key", SimpleObfuscator.obfuscate(creds.credentialKey))
    }
    result.put("obfuscated", "true")
    result.put("apiId", creds.collectorId.id.toString)
    result
  }

  /**
   * The alias is used unchanged as the file name; for example, alias prod maps to prod.properties
   * under the directory.
   */
  private def fileForAlias(alias: String) = new File("%s/%s.properties".format(directory.getAbsolutePath, alias))

  private def existing(file: File): Option[File] = if (file.exists()) Some(file) else None

  private def fileForCreds(creds: LocalCollectorCredentials): File = fileForAlias(creds.alias)

  private def ensureDirectory() {
    if (!directory.exists()) {
      // `mkdir` creates only the last path element, so the parent directory must already exist.
      if (!directory.mkdir()) {
        throw new RuntimeException("Unable to create directory %s".format(directory.getAbsolutePath))
      }
    }
  }
}
