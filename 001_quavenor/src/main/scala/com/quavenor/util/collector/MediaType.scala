package com.quavenor.util.collector

/**
 * The media a collector build runs on (the names are the "media" strings of the upgrade manifest and the
 * download paths). All marks a file for every media; Unknown is an OS the collector has no build for.
 */
object MediaType extends Enumeration {
  type MediaType = Value

  val All = Value("all")
  val Unknown = Value("unknown")
  val Win32 = Value("win32")
  val Win64 = Value("win64")
  val Linux32 = Value("linux32")
  val Linux64 = Value("linux64")
  val LinuxAarch64 = Value("linux_aarch64")
  val Mac = Value("mac")

  /** The osVersion is not needed to tell these media apart. */
  def fromOSInformation(osName: String, osArch: String, osVersion: String): MediaType = {
    val name = osName.toLowerCase
    val arch = osArch.toLowerCase
    val is64 = arch.contains("64")
    if (name.startsWith("windows")) { if (is64) Win64 else Win32 }
    else if (name.startsWith("linux")) {
      if (isArm64(arch)) LinuxAarch64 else if (is64) Linux64 else Linux32
    }
    else if (name.startsWith("mac")) Mac
    else Unknown
  }

  def fromRuntime(): MediaType =
    fromOSInformation(prop("os.name"), prop("os.arch"), prop("os.version"))

  private def prop(key: String) = System.getProperty(key, "")

  private def isArm64(arch: String) = arch == "aarch64" || arch == "arm64"

  private val osName = prop("os.name").toLowerCase

  val isWindows: Boolean = osName.startsWith("windows")
  val isLinux: Boolean = osName.startsWith("linux")
  val isMac: Boolean = osName.startsWith("mac")
  val isAarchLinux: Boolean = isLinux && isArm64(prop("os.arch").toLowerCase)
}
