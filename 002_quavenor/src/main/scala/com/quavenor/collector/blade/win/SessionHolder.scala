/*
 * Lazily opens one native session from the remote login, reusing its id until clearSession
 * destroys it. Reads skip the lock once set; creation and clearing lock on the holder.
 */
package com.quavenor.collector.blade.win

class SessionHolder(remoteLogin: RemoteLogin) {
  @volatile private var sessionId: Option[Int] = None

  def withCurrentSession[T](f: Int => Unit) {
    getSessionId match {
      case Some(id) => f(id)
      case None =>
    }
  }

  def clearSession() {
    if (sessionId.isDefined) {
      synchronized {
        sessionId match {
          case Some(id) =>
            sessionId = None
            NativeManager.destroySession(id)
          case None =>
        }
      }
    }
  }

  /**
   * The second check inside the lock keeps two threads from both creating sessions; a None result
   * leaves the field empty, so the next call tries again.
   */
  private def getSessionId: Option[Int] = {
    if (sessionId.isEmpty) {
      synchronized {
        if (sessionId.isEmpty) {
          sessionId = NativeManager.createSession(remoteLogin)
        }
      }
    }
    sessionId
  }
}
