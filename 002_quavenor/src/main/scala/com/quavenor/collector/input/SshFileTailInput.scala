package com.quavenor.collector.input

import java.io.{BufferedReader, InputStreamReader, File, IOException}
import java.util.concurrent.atomic.{AtomicBoolean, AtomicLong}
import java.util.concurrent.{TimeUnit, Semaphore}

import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.blade.wildcard.remote.SshAuthMethod
import com.quavenor.collector.blade.{SSHBlade, Blade}
import com.quavenor.util.Util
import com.trilead.ssh2.{ConnectionMonitor, Session, StreamGobbler, Connection}
import org.apache.commons.lang3.exception.ExceptionUtils

/**
 * An input source based on SSH tail [filename] on host [hostname]. The blade itself establishes an SSH
 * connection to the box, executes the command, and reports back.
 */
class SshFileTailInput(val blade: Blade,
                       val username: String,
                       val hostname: String,
                       val filename: String,
                       val password: Option[String] = None,
                       val keyPath: Option[String] = None,
                       val keyPassword: Option[String] = None,
                       val authMethod: SshAuthMethod.Value = SshAuthMethod.Password,
                       val port: Int = 22,
                       val permits: Semaphore = null,
                       val verifier: ServerHostKeyVerifierImpl = new ServerHostKeyVerifierImpl
                        )
  extends LogFileInput with DynamicProperties {

  // Checked at construction so that keyPath.get during key authentication cannot fail.
  if (authMethod == SshAuthMethod.Key && keyPath.isEmpty) {
    throw new IllegalArgumentException("must provide keypath")
  }
  /**
   * When true, start and stop do nothing.
   */
  var noCredential = false

  // the allowed time for ssh connection to set up
  val ConnectTimeOut = dynamicIntProperty("collector.sshtail.connectTimeOut", 3000).get
  val KeyExchangeTimeOut = dynamicIntProperty("collector.sshtail.keyxTimeOut", 3000).get
  // what's the frequency, in seconds, we check the movement of the input, detect file rotation, and conn breaking
  private val inputCheckFrequency = dynamicIntProperty("collector.sshtail.intputCheckFrequency", 15).get

  def name = filename

  private val _inode = new AtomicLong(-1L)
  // set once the file's inode is seen to change
  private val _rotated = new AtomicBoolean(false)
  def rotated = _rotated.get()

  private val permitAcquired = new AtomicBoolean(false)
  // identifies the movement check chain started by the latest tail session
  private val movementGeneration = new AtomicLong(0L)
  override def host = hostname

  // tail command flavors, keyed by the detected uname
  val tailCommands: Map[String, String] = Map("sunos"-> "tail +%df %s", "general" -> "tail -f -n+%d %s")
  @volatile var uname = "general"
  val unameDetected = new AtomicBoolean(false)

  private def escapeAsBashStringLiteral(input: String): String = {
    "'" + input.replace("'", "") + "'"
  }

  def inode = _inode.get
  def inode_= (inum: Long) {
    val oldval = _inode.getAndSet(inum)
    // The initial -1 is not counted, so the first inode seen never flags a rotation.
    if (oldval > 0 && oldval != inum) {
      info("File %s@%s rotated.".format(filename, hostname))
      _rotated.set(true)
    }
  }

  override def savedPosition = Option(_savedPosition).getOrElse("0")

  private val _linesRead = new AtomicLong(0L)

  def linesRead = _linesRead.get
  def linesRead_= (lr: Long) {
    _linesRead.set(lr)
  }

  val _connected = new AtomicBoolean(false)
  def connected = _connected.get
  def connected_= (c: Boolean) = {
      _connected.set(c)
  }
  private val _suspended = new AtomicBoolean(false)

  var connection: Connection = null
  var session: Session = null
  var tailStream: BoundedBufferInputStream = null

  def acquirePermitIfNotYet {
    // The flag keeps one input from taking more than one permit across repeated calls.
    if (permits != null && !permitAcquired.get) {
      info("%s Acquiring permit....".format(hostname))
      permits.acquire()
      permitAcquired set true
      info("%s Permit acquired....".format(hostname))
    }
  }

  def releasePermitIfHold {
    // compareAndSet makes the release happen once even when the reader, the connection monitor and
    // the scheduler call this concurrently.
    if (permits != null && permitAcquired.compareAndSet(true, false)) {
      permits.release()
      info("%s Permit released....".format(hostname))
    }
  }

  /**
   * Returns the position of the input so that, if necessary, it can be restarted from this position later on.
   * The semantics of this string are input source dependent.
   */
  override def getPositionToSave: String = _linesRead.get().toString

  /**
   * Resets the last stored position (used by the persistence layer)
   */
  override def restoreLastStoredPosition(pos: String) {
    // A non-numeric position throws NumberFormatException here.
    _linesRead.set(pos.toLong)
    _savedPosition = pos
  }

  override def start {
    if (!noCredential) {
      info("Starting %s@%s".format(filename, hostname))
      connection = new Connection(hostname, port)

      connection.addConnectionMonitor(new ConnectionMonitor() {
        def connectionLost(reason: Throwable) {
          println("Connection to %s lost for sshtail %s".format(hostname, filename))
          // Checked so that a loss after close has already run does not close twice.
          if (connected) {
            warn(reason, s"Connection to remote $username@$hostname lost")
            close
          }
        }
      })
      super.start
    }
  }

  /**
   * Stop the input from flowing and clean up any associated resources with it.
   */
  override def stop {
    if (!noCredential) {
      info("Stopping %s@%s".format(filename, hostname))
      // to avoid the case where the thread is blocked upon acquiring the permit which won't happen in
      // close
      releasePermitIfHold
      if (connected) {
        killTail
      }
      super.stop
      close
    }
  }

  def safeRun {
    try {
      execute
    } catch {
      case e: InterruptedException => {
        info("Thread interrupted, exiting...")
        stop
      }
    }
  }

  private def execute {

    while (running) {
      var initialLineNum = 0L
      acquirePermitIfNotYet

      connect()
      // Clears any tail for this file left running by an earlier session before a new one is
      // started.
      killTail

      if (!rotated) {
        // first check whether the file is there
        var inodeSuccess = false
        while (!inodeSuccess && running && connected) {
          try {
            acquirePermitIfNotYet

            // do uname to determine the tail flavor
            if (unameDetected compareAndSet(false, true)) {
              try {
                val unameString = executeOneLiner("uname")
                info("uname on host %s yields %s".format(hostname, unameString))
                // solaris yields "sunos"
                if (unameString.toLowerCase.contains("sunos") || unameString.toLowerCase.contains("solaris")) {
                  uname = "sunos"
                }
              } catch {
                case e: Exception => {
                  warn(e, "failed to run uname on the host " + hostname)
                  // Reset so uname is tried again on the next pass instead of staying on the
                  // general flavor.
                  unameDetected set false
                }
              }
            }

            val (inodeNum, lineNum) = getCurrentInfo(true)
            inode = inodeNum

            initialLineNum = lineNum
            inodeSuccess = true
          } catch {
            // The permit is freed while waiting so other inputs sharing the semaphore can proceed;
            // the check is retried every inputCheckFrequency seconds.
            case t: Throwable =>
              releasePermitIfHold
              Util.sleep(inputCheckFrequency * 1000)
          }
        }
        // The inode changed since the last known one, so the saved count belongs to the old file.
        if (rotated) {
          info("File %s@%s get rotated while when first started".format(filename, hostname))
          linesRead = 0
        }
        // Zero or negative means there is nothing to catch up on, so the permit is released at
        // once.
        val linesToCatch = initialLineNum - linesRead

        info("%s@%s initially %d, %d to catch up".format(filename, hostname, initialLineNum, linesToCatch))

        if (linesToCatch <= 0) {
          releasePermitIfHold
        }
      }

      // Cleared before tailing so the movement task flags only a rotation that happens from here
      // on.
      _rotated.set(false)
      // if we never stopped, not rotated, not closed, just restart the ssh conn and tail
      if (running && connected && openTailSession()) {

        tailStream = new BoundedBufferInputStream(session.getStdout(), SSHBlade.maxBufferSize)
        val in = new BufferedReader(new InputStreamReader(tailStream))

        // start the background input movement check task
        movementGeneration.incrementAndGet()
        SSHBlade.scheduler.schedule(new InputMovementTask(linesRead, 0), inputCheckFrequency, TimeUnit.SECONDS)
        var line = ""
        try {
          while (running && line != null && connected) {
            try {
              if (!in.ready || _suspended.get) {
                // data not available. could be one of the followings
                // 1. tail hasn't picket up so far, just wait
                // 2. file rotated, try to reconnect
                // 3. conn has an issue, reconnect
                if (rotated) {
                  releasePermitIfHold
                  killTail
                  try {
                    session.close()
                  } catch {
                    case t: Throwable => Util.noop // no op
                  }

                  // so that the outer loop can pick it up again
                  line = null
                  linesRead = 0
                } else {
                  Util.sleep(200)
                }
              } else {
                line = in.readLine()
                if (line != null) {
                  syncExecuteIfNotStopped {
                    // The permit is kept while catching up and released once linesRead reaches the
                    // line count taken at start, e.g. with 500 lines in the file and 450 restored,
                    // after 50 more lines.
                    if (_linesRead.incrementAndGet() >= initialLineNum) {
                      releasePermitIfHold
                    }
                  }
                  // Empty lines are still counted, so linesRead keeps matching the file's line
                  // numbers even though they are not forwarded.
                  if (line.nonEmpty) pipeline << line
                } else {
                  // the ssh session is gone, try to reconnect
                  if (running) {
                    warn(s"Lost connection with $username@$hostname:$filename")
                    close
                  }
                }
              }
            }
            catch {
              case e: Exception =>
                warn(e, s"Error while reading from $username@$hostname:$filename")
                close
                // exit the loop
                line = null
            }
          }
        } finally {
          try {
            in.close()
          } catch {
            case t: Throwable => Util.noop
          }
          try {
            tailStream.close()
          } catch {
            case t: Throwable => Util.noop
          }
        }
      }
    } // end whole-sale while
  }

  private def openTailSession(): Boolean = {
    try {
      session = connection.openSession()
      // Tail resumes after the lines already read, e.g. linesRead = 100 gives "tail -f -n+101",
      // so restored positions are not re-sent.
      session.execCommand(tailCommands(uname).format(linesRead + 1, escapeAsBashStringLiteral(filename)))
      true
    } catch {
      case e: IOException =>
        warn(e, s"Could not start tail on $username@$hostname:$filename")
        close
        false
    }
  }

  def connect(retryConnection: Long = 5000) {
    if (connected) {
      return
    }
    var success = false
    while (running && !success) {
      info(s"Connecting to '$hostname'")
      try {
        connection.connect(verifier, ConnectTimeOut, KeyExchangeTimeOut)
        success = true
      } catch {
        case ex : Exception =>
          // The permit is not held during the retry sleep, which lasts retryConnection ms (5000 by
          // default).
          releasePermitIfHold
          error(ExceptionUtils.getRootCause(ex), s"Could not connect to remote host '$hostname:$port', will retry in ${retryConnection / 1000} seconds")
          try {
            connection.close()
          } catch {
            case t: Throwable => Util.noop
          }
          Util.sleep(retryConnection)
      }
    }

    if (!running) {
      // stopped will stop retrying
      return
    }
    var authenticated = false
    var authenticationMessage = ""
    // An authentication call that throws (e.g. the connection drops) ends the input like a rejected one.
    def stopOnFailure(authenticate: => Boolean): Boolean = try authenticate catch { case e: IOException => stop; throw e }

    // if authentication failed, should throw and skip this one
    if (authMethod == SshAuthMethod.Key) {
      authenticationMessage = "Authentication to: '%s' as: '%s' with public key".format(hostname, username)
      info(authenticationMessage)
      authenticated = stopOnFailure(connection.authenticateWithPublicKey(username, new File(keyPath.get), keyPassword.orNull))
    } else if (SshAuthMethod.Password == authMethod) {
      authenticationMessage = "Authentication to: '%s' as: '%s' with password".format(hostname, username)
      info(authenticationMessage)
      authenticated = stopOnFailure(connection.authenticateWithPassword(username, password.getOrElse("")))
    } else {
      throw new IllegalArgumentException("authMethod not supported.")
    }

    if (authenticated) {
      info("successfully ssh into %s as %s".format(hostname, username))
      connected = true
    } else {
      // Authentication failure is not retried: stop ends the input and the IOException leaves
      // execute, since safeRun only catches InterruptedException.
      stop
      throw new IOException("%s failed.".format(authenticationMessage))
    }
  }

  /**
   * Skips leading non-digits, captures the count and needs at least one more character, e.g. "1234
   * /var/log/app.log" gives 1234; other output leaves the count at 0.
   */
  val wcLinePattern = "\\D*(\\d+).+".r

  // get the inode and optional line cnt
  private def getCurrentInfo(withLineNum: Boolean = false): (Long, Long) = {
    var inodeNum = 0L
    var lineNum = 0L
    try {
      // In ls -lid output the first field is the inode and the second the mode string, whose
      // leading "d" marks a directory.
      val parts = executeOneLiner("ls -lid %s".format(escapeAsBashStringLiteral(filename))).trim.split(" ")
      // a directory?
      if (parts(1).startsWith("d")) {
        val errMsg = "%s@%s is a directory, quit input...".format(filename, hostname)
        warn(errMsg)
        close
        // stop this, since it's configuration mistake, no point retrying it
        running = false
        throw new IOException(errMsg)
      }

      inodeNum = parts(0).toLong
      if (!withLineNum) {
        return (inodeNum, 0)
      }

      executeOneLiner("wc -l %s".format(escapeAsBashStringLiteral(filename))) match {
        case wcLinePattern(num) =>
          lineNum = num.toLong
        case _ =>
          // output is not ok

      }
    } catch {
      case t: Throwable =>
        info("%s@%s could not be found.".format(filename, hostname))
        throw t
    }
    (inodeNum, lineNum)
  }

  // executing a one line command and then close
  private def executeOneLiner(command: String): String = {
    var oneSession: Session = null
    var stdoutGobbler: StreamGobbler = null
    var in: BufferedReader = null
    try {
      oneSession = connection.openSession()
      oneSession.execCommand(command)
      stdoutGobbler = new StreamGobbler(oneSession.getStdout())
      in = new BufferedReader(new InputStreamReader(stdoutGobbler))
      // Only the first line of output is returned, or null when there is none; callers then fail
      // on trim or toLowerCase and handle it as an error.
      in.readLine()
    } finally {
      try {
        in.close()
      } catch {
        case t: Throwable => Util.noop
      }
      try {
        stdoutGobbler.close()
      } catch {
        case t: Throwable => Util.noop
      }
      try {

        oneSession.close()
      } catch {
        case t: Throwable => Util.noop
      }
    }
  }

  // for now assume always successful
  def close {
    // case when connection is lost, make sure all permits are released
    releasePermitIfHold
    if (connected) {
      try {
        session.close()
      } catch {
        case t: Throwable =>
          Util.noop // no op
      }
      try {
        connection.close()
      } catch {
        case t: Throwable =>
          Util.noop // no op
      }
      connected = false
    }
  }

  // make sure we only happens local to this wildcard entry
  private def killTail {
    if (connected) {
      var oneSession: Session = null
      try {
        oneSession = connection.openSession()
        oneSession.execCommand("kill `ps -ef | grep tail | grep %s | grep -v grep | awk '{print $2}'`".format(escapeAsBashStringLiteral(filename)))
      } catch {
        case t: Throwable => Util.noop
      } finally {
        try {
          oneSession.close()
        } catch {
          case t: Throwable => Util.noop
        }
      }
    }
  }

  override def equals(that: Any) = that match {
    case other: SshFileTailInput => {
      other.name.equals(name) && other.host.equals(host)
    }
    case _ => false
  }
  override def hashCode() = {
    // Uses the same two fields as equals, since host is hostname and name is filename.
    41 * hostname.hashCode + filename.hashCode
  }

  class InputMovementTask(currentLine: Long, noMoveTimes: Int) extends Runnable {
    private var generation = movementGeneration.get
    def run() {
      if (!running || generation != movementGeneration.get) {
        return
      }
      var accumulatedNoMoveTimes = 0
      var reschedule = false
      if (linesRead > currentLine) {
        reschedule = true
      } else if (connected) {
        info("file %s@%s not moving at %d, checking whether it is rotated...".format(filename, hostname, linesRead))
        accumulatedNoMoveTimes = noMoveTimes + 1
        // now check the inode
        try {
          inode = getCurrentInfo()._1
          reschedule = !rotated
        } catch {
          case e: Exception => {
            info(e, "error getting file info, will reconnect and try....")
            if (tailStream != null) {
              tailStream.close(e)
            }
            close
          }
        }
      }
      // With the default 15-second check, a file that has not moved for nine checks in a row
      // (about 135 s) gets its connection closed; any progress in between resets the count to 0,
      // and the task stops rescheduling once rotation is seen or the connection is gone.
      if (reschedule) {
        // check again later
        if (accumulatedNoMoveTimes > 8) {
          // stuck for too many checks in a row, drop the connection so it gets re-established
          info("file %s@%s not moving for a while, reconnect".format(filename, hostname))
          close
        } else {
          // conn might already closed and reconnected here as well
          val next = new InputMovementTask(linesRead, accumulatedNoMoveTimes)
          next.generation = generation
          SSHBlade.scheduler.schedule(next,
            inputCheckFrequency, TimeUnit.SECONDS)
        }

      } // exits otherwise
    }
  }
}
