package com.quavenor.util.version

object ModuleVersion {
  /**
   * The version of the module holding clazz: the Implementation-Version of its jar's manifest, else
   * the system property `<moduleName>.version`, else "0.0-0" (e.g. when run from unpacked classes).
   */
  def getModuleVersion(clazz: Class[_], moduleName: String): String =
    Option(clazz.getPackage).flatMap(p => Option(p.getImplementationVersion))
      .getOrElse(System.getProperty(s"$moduleName.version", "0.0-0"))
}
