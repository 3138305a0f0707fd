package com.quavenor.collector.blade

import com.quavenor.collector.CollectorProperties
import com.quavenor.collector.blade.win.{RemoteWinEventLogBlade, WinEventLogJNIRemoteBlade}
import com.quavenor.interchange.collector.SourceType
import com.quavenor.util.collector.MediaType
import com.quavenor.util.log.Logging

trait WinEventBladeMigration extends BladeConfigurationListener with Logging {
  // We need to decide if there is at least one RemoteWinEventLogBlade
  // configured on this collector. If there is, the collector will not perform
  // migration on the windows.remote.jni flag.
  private var legacyBladeExists = false

  /**
   * Stackable override: the rest of the chain runs first, then the migration check.
   */
  abstract override def bladesConfigured(newBlades: List[Blade], oldBlades: List[Blade], bladesRestarted: List[Blade]): Unit = {
    super.bladesConfigured(newBlades, oldBlades, bladesRestarted)

    // Sticky: once a legacy blade is seen on Windows this stays true for this instance, even if
    // later configurations drop it, so migration never happens afterwards.
    legacyBladeExists ||= MediaType.isWindows && newBlades.exists {
      case b: RemoteWinEventLogBlade => true
      case _ => false
    }

    CollectorProperties.remoteConfOpt match {
      case Some(conf) => {
        (legacyBladeExists, conf.getBoolean("windows.remote.jni", false)) match {
          // we don't want to make further changes in this case, we'll leave it up to the user
          case (true, _) => info("Legacy remote Windows event log source detected, will not make any changes")

          // noop, the flag is already set
          case (false, true) =>

          // set the conf value to true
          case (false, false) => {
            info("No legacy Remote Windows Event sources detected, setting collector config flag windows.remote.jni = true")
            conf.diffSetProperty("windows.remote.jni", java.lang.Boolean.TRUE)
            // Remote Windows event log sources are mapped to the JNI blade only when this call
            // sets the flag.
            Blade.registerMapping(SourceType.RemoteWindowsEventLog, classOf[WinEventLogJNIRemoteBlade])
          }
        }
      }
      // Without remote configuration the flag is neither read nor set.
      case None =>
        warn("Remote configuration is unexpectedly null when configuring blades")
    }
  }
}
