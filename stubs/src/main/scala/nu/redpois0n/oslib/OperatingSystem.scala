// Small working replacement of the OS-detection library nu.redpois0n.oslib (not served from a
// registry): only the display string of the running system, e.g. "Debian GNU/Linux 12 (bookworm) amd64".
package nu.redpois0n.oslib

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import scala.jdk.CollectionConverters._

class OperatingSystem(name: String, version: String, arch: String) {
  /** On Linux the distribution's PRETTY_NAME from os-release, else the OS name and version; then the arch. */
  def getDisplayString(): String = {
    val release = if (name.toLowerCase.startsWith("linux")) OperatingSystem.prettyName else None
    s"${release.getOrElse(s"$name $version")} $arch"
  }
}

object OperatingSystem {
  def getOperatingSystem(): OperatingSystem =
    new OperatingSystem(System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"))

  private def prettyName: Option[String] =
    Seq("/etc/os-release", "/usr/lib/os-release").map(new File(_)).find(_.isFile).flatMap { file =>
      Files.readAllLines(file.toPath, StandardCharsets.UTF_8).asScala
        .find(_.startsWith("PRETTY_NAME="))
        .map(_.stripPrefix("PRETTY_NAME=").stripPrefix("\"").stripSuffix("\""))
    }
}
