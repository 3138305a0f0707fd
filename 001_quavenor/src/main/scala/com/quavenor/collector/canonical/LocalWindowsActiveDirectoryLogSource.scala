package com.quavenor.collector.canonical

/**
 * Local Windows Active Directory log source.
 *
 * @param base The settings shared by all Sources.
 * @param interval Scheduling for the directory scanner job in seconds. It shouldn't
 *                 be less than 5 minutes or greater than 24 hours. Default: 86400 seconds (24 hours).
 * @param filter LDAP query used to filter entries.
 * @param additionalAttr The additional attributes to be queried separated by comma.
 * @param excludedAttr Exclude all the attributes defined in this list.
 * @param nameSuffixes Comma-separated list of suffixes in the DC component of user entries.
 *                     Only users with a DC suffix on this list will be scanned.
 *                     If empty then all users in this DC component will be scanned.
 */
@ForCollector(collectorClass = classOf[InstalledCollector])
case class LocalWindowsActiveDirectoryLogSource(override val base: SourceBaseProperties,
                                     interval: Option[Long] = Some(86400L),
                                     filter: Option[String] = None,
                                     additionalAttr: Option[String] = None,
                                     excludedAttr: Option[String] = None,
                                     nameSuffixes: Option[String] = None)
  extends Source(base) {

  /**
   * No-argument constructor. base is left null, and every other field takes its default, so
   * interval is Some(86400).
   */
  def this() = this(null.asInstanceOf[SourceBaseProperties])

  @Excluded
  override protected def validateImpl = {
    import ValidationDSL._
    val oneDayInSeconds = 86400L
    val fiveMinutesInSeconds = 300L
    // A missing interval falls back to one day, which lies inside the range, so None always
    // passes. Both bounds are inclusive: 300 and 86400 are accepted, while 299 or 86401 are
    // rejected.
    val intervalInt = interval.getOrElse(oneDayInSeconds)
    (intervalInt <= oneDayInSeconds && intervalInt >= fiveMinutesInSeconds).orElse(
      InvalidActiveDirectoryScanInterval(interval.get))
  }
}
