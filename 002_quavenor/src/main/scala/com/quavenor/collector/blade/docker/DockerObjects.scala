/*
 * Wraps docker-java results (container inspection, events, stats, log frames and daemon version)
 * in case classes that keep the native object next to the fields read from it. Events, stats and
 * log entries implement DockerMessage, which supplies a millisecond timestamp and a string content
 * that setContent can replace. Events and stats render that content as JSON with Jackson. Log
 * frames are decoded as UTF-8, stripped of control characters and split into an AccurateTimestamp
 * and a message. DockerApiVersion and AccurateTimestamp parse strings into ordered values that the
 * other classes store.
 */
package com.quavenor.collector.blade.docker

import com.github.dockerjava.api.model.Frame
import com.quavenor.collector.blade.docker.DockerApiVersion._
import com.quavenor.collector.util.JsonHelper
import com.quavenor.collector.util.Sugar._
import com.quavenor.util.log.Logging
import com.quavenor.util.types.LongLong
import org.joda.time.{DateTime, DateTimeZone}

import scala.jdk.CollectionConverters._
import scala.collection.mutable
import scala.util.Try

object DockerContainer {
  /**
   * Labels default to an empty map when the config has none, so callers never see a null label
   * map.
   */
  def apply(native: com.github.dockerjava.api.command.InspectContainerResponse): DockerContainer =
    DockerContainer(
      native = native,
      id = native.getId,
      name = trimLeadingSlash(native.getName),
      imageId = native.getImageId,
      imageName = native.getConfig.getImage,
      label = Option(native.getConfig.getLabels).map(_.asScala).getOrElse(mutable.Map.empty),
      env = getEnvMap(native.getConfig.getEnv),
      running = native.getState.getRunning
    )

  /**
   * Null entries and entries without '=' are dropped. The split limit of 2 maps "A=b=c" to A ->
   * "b=c", and both sides are trimmed. For a repeated key, the later entry overwrites the earlier
   * one.
   */
  private def getEnvMap(envs: Array[String]): mutable.Map[String, String] =
    if (envs == null) {
      mutable.Map.empty
    } else {
      val envMap = mutable.Map[String, String]()
      envs.foreach(env => {
        // Env might have '=' in their value, only split on first occurrence
        if (env != null && env.contains("=")) {
          val pair = env.split("=", 2)
          envMap += (pair(0).trim -> pair(1).trim)
        }
      })
      envMap
    }
}

case class DockerContainer(
  native: com.github.dockerjava.api.command.InspectContainerResponse,
  id: String,
  name: String,
  imageId: String,
  imageName: String,
  label: mutable.Map[String, String],
  env: mutable.Map[String, String],
  running: Boolean)

object DockerEvent {
  /**
   * Type, actor and timeNano are wrapped in Option because the native getters can return null.
   * timeNano is unboxed from java.lang.Long to a Scala Long.
   */
  def apply(native: com.github.dockerjava.api.model.Event): DockerEvent =
    DockerEvent(
      native = native,
      status = native.getStatus,
      id = native.getId,
      from = native.getFrom,
      eType = Option(native.getType).map(_.getValue),
      action = native.getAction,
      actorId = Option(native.getActor).map(_.getId),
      actorAttributes = Option(native.getActor).map(_.getAttributes.asScala.toMap),
      time = native.getTime,
      timeNano = Option(native.getTimeNano).map(Long2long(_))
    )
}

case class DockerEvent(
  native: com.github.dockerjava.api.model.Event,
  status: String,
  id: String,
  from: String,
  eType: Option[String],
  action: String,
  actorId: Option[String],
  actorAttributes: Option[Map[String, String]],
  time: Long,
  timeNano: Option[Long]) extends DockerMessage {

  override def timeStamp = time

  /**
   * A LinkedHashMap keeps JSON keys in insertion order: status, id, from, time, then only the
   * optional fields that are present. Numbers are boxed because the map's value type is Object.
   */
  override protected def getContent: String = {
    val content = mutable.LinkedHashMap[String, Object](
      "status" -> status,
      "id" -> id,
      "from" -> from,
      "time" -> time.asInstanceOf[java.lang.Long]
    )
    timeNano foreach (value => content += ("timeNano" -> value.asInstanceOf[java.lang.Long]))
    eType foreach (value => content += ("Type" -> value))
    Option(action).foreach(value => content += ("Action" -> value))
    // Actor is written only when both actorId and actorAttributes are defined. The
    // for-comprehension over two Options skips it otherwise.
    for (aId <- actorId; aAttr <- actorAttributes) {
      content += ("Actor" -> JsonHelper.toJsonObject(Map("ID" -> aId, "Attributes" -> aAttr)))
    }

    new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(content.asJava)
  }
}

object DockerStats {
  private val json: (AnyRef, Boolean) => com.fasterxml.jackson.databind.node.ObjectNode =
    JsonHelper.toJsonObjectFromSerializable

  /**
   * Reads the declared field "read" by reflection as a raw string and parses it with
   * AccurateTimestamp, which keeps sub-millisecond digits. A string that cannot be parsed yields
   * AccurateTimestamp.Unknown.
   */
  private def getRead(native: com.github.dockerjava.api.model.Statistics): AccurateTimestamp = {
    val field = native.getClass.getDeclaredField("read")
    field.setAccessible(true)
    val str = field.get(native).asInstanceOf[String]
    AccurateTimestamp(str)
  }

  /**
   * The "read" key holds the re-rendered AccurateTimestamp (UTC, nine fraction digits), not the
   * raw field string. The stats sections are serialized through JsonHelper with the flag set to
   * true.
   */
  private def getJson(native: com.github.dockerjava.api.model.Statistics, read: AccurateTimestamp): String = {
    val mutableMap : scala.collection.mutable.Map[String, Any] = scala.collection.mutable.Map("read" -> read.toString)
    mutableMap.put("cpu_stats", json(native.getCpuStats, true))
    mutableMap.put("memory_stats", json(native.getMemoryStats, true))
    mutableMap.put("blkio_stats", json(native.getBlkioStats, true))

    // networks are not always present in the statistics
    if (native.getNetworks != null) {
      mutableMap.put("networks", json(native.getNetworks, true))
    }

    new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(mutableMap.asJava)

  }

  /**
   * read is computed first because getJson embeds it in the JSON.
   */
  def apply(native: com.github.dockerjava.api.model.Statistics): DockerStats = {
    val read = getRead(native)
    val jsonString = getJson(native, read)

    DockerStats(native = native, json = jsonString, read = read)
  }
}

case class DockerStats(native: com.github.dockerjava.api.model.Statistics, json: String, read: AccurateTimestamp) extends DockerMessage {
  override def timeStamp: Long = read.millis

  override protected def getContent: String = json
}

/**
 * content returns the value from setContent if one was set. Otherwise it calls getContent on every
 * access, so DockerEvent re-serializes its JSON each time.
 */
trait DockerMessage {
  def timeStamp: Long
  def content: String = _content getOrElse getContent
  private var _content: Option[String] = None

  def setContent(c: String): Unit = {
    _content = Some(c)
  }

  protected def getContent: String
}

object DockerLogEntry extends Logging {
  private val encoding = "UTF-8"
  // remove all control chars except tab
  private val ctrlPattern = "[\\p{Cc}&&[^\\t]]"

  /**
   * With skipSanitize, the raw text becomes the message unchanged and the timestamp is Unknown.
   */
  def apply(native: Frame, skipSanitize: Boolean = false): DockerLogEntry = {
    val raw = new String(native.getPayload, encoding)
    if (skipSanitize) {
      DockerLogEntry(native, raw, AccurateTimestamp.Unknown, raw)
    } else {
      val (timePart, msgPart) = sanitize(raw)
      DockerLogEntry(native, raw, timePart, msgPart)
    }
  }

  /**
   * Takes an already decoded string instead of the frame payload, then sanitizes it like the
   * default path.
   */
  def apply(native: Frame, raw: String): DockerLogEntry = {
    val (timePart, msgPart) = sanitize(raw)
    DockerLogEntry(native, raw, timePart, msgPart)
  }

  private def sanitize(raw: String): (AccurateTimestamp, String) = {
    val message = raw
      .replaceAll(ctrlPattern, "")
      .replaceAll("[\\r\\n]+$", "")
    safeParse(message)
  }

  /**
   * - log format is {TIME} {MESSAGE}
   * - trying to split message into time part and msg part here
   * - exception will be thrown if no time part is found (continue line in multiline processing)
   */
  private def safeParse(raw: String): (AccurateTimestamp, String) = {
    try {
      // The timestamp starts at the first digit, so any non-digit prefix before it is dropped from
      // the message.
      val firstDigit = raw.indexWhere (c => '0' <= c && c <= '9')
      if (firstDigit < 0) {
        throw new IllegalArgumentException(s"Cannot find timestamp in [$raw]")
      }

      val firstSpaceAfterDigit = raw.indexOf (' ', firstDigit)
      // The span must be at least 30 characters, the length of "2015-09-14T23:03:10.591234567Z".
      // For "2015-09-14T23:03:10.591234567Z hello", the first digit is at 0 and the space at 30,
      // so the message is "hello". A shorter token such as "12:00 x" is rejected.
      if (firstSpaceAfterDigit < 0 || (firstSpaceAfterDigit - firstDigit < 30)) {
        throw new IllegalArgumentException(s"Cannot find timestamp in [$raw]")
      }
      val timePart = AccurateTimestamp(raw.substring(firstDigit, firstSpaceAfterDigit))
      val msgPart = raw.substring(firstSpaceAfterDigit + 1)

      (timePart, msgPart)
    } catch {
      case ex: Exception =>
        // On failure, the whole sanitized line is returned with an Unknown timestamp.
        debug(ex, s"Parsing log line failed on $raw, assume it's continue line for multiline process")
        (AccurateTimestamp.Unknown, raw)
    }
  }
}

/**
 * A single log line read from a container frame, split into its timestamp and message.
 */
case class DockerLogEntry(native: Frame, line: String, time: AccurateTimestamp, message: String) extends DockerMessage {
  /**
   * An Unknown time gives a timestamp of 0.
   */
  override def timeStamp: Long = time.millis
  override def getContent: String = message
}

object DockerVersion {
  def apply(native: com.github.dockerjava.api.model.Version): DockerVersion =
    DockerVersion(
      native = native,
      version = native.getVersion,
      gitCommit = native.getGitCommit,
      goVersion = native.getGoVersion,
      kernelVersion = native.getKernelVersion,
      arch = native.getArch,
      operatingSystem = native.getOperatingSystem,
      apiVersion = DockerApiVersion(native.getApiVersion)
    )
}

case class DockerVersion(
  native: com.github.dockerjava.api.model.Version,
  version: String,
  gitCommit: String,
  goVersion: String,
  kernelVersion: String,
  arch: String,
  operatingSystem: String,
  apiVersion: DockerApiVersion)

object DockerApiVersion {
  /**
   * "1.41" becomes (1,41). Anything else that fails the anchored pattern, such as "1.41.0" or
   * "v1.41", becomes Unknown.
   */
  def apply(version: String): DockerApiVersion =
    version match {
      case Pattern(major, minor) => DockerApiVersion(major.toInt, minor.toInt)
      case _ => Unknown
    }

  /**
   * At (-1,-1), Unknown orders below every parsed version, so isResumable is false for it.
   */
  val Unknown = new DockerApiVersion(-1, -1)

  // NB: Don't forget to bump this as new Docker API versions are released!
  val MaximumSupportedVersion = new DockerApiVersion(1, 41)

  // NB: Don't change this unless you've actually tested an older version and know it works.
  val MinimumResumableVersion = new DockerApiVersion(1, 21)

  // NB: Don't change this unless you've actually tested an older version and know it works.
  val MinimumSupportedVersion = new DockerApiVersion(1, 21)

  val DefaultVersion = new DockerApiVersion(1, 24)

  private val Pattern = "^(\\d+)\\.(\\d+)$".r
}

case class DockerApiVersion(major: Int, minor: Int) extends Ordered[DockerApiVersion] {
  /**
   * Versions are compared numerically by major, then minor. For 1.41 against 1.9, the result is 41
   * - 9 > 0, so 1.41 is newer.
   */
  override def compare(that: DockerApiVersion): Int =
    if (this.major != that.major) {
      this.major - that.major
    } else {
      this.minor - that.minor
    }

  def isResumable = this >= MinimumResumableVersion

  override def toString(): String = s"$major.$minor"
}

object AccurateTimestamp {
  /**
   * Any failure, including a null string, ends in Unknown through the outer Try.
   */
  def apply(str: String): AccurateTimestamp =
  // accepts either epoch milliseconds or an ISO date time
    Try {
      Try {
        // A string that parses as a Long is treated as epoch milliseconds with zero nanos.
        new AccurateTimestamp(str.toLong, 0L)
      } getOrElse {
        // note: joda datetime only preserves millisecond
        val time = DateTime.parse(str)
        // read the six sub-millisecond digits that follow the milliseconds
        val nanos = Try {
          // Takes the six characters after the millisecond digits, index 23 to 29.
          // "…10.591234567Z" gives nanos 234567. "…10.591Z" is too short, so nanos becomes 0.
          str.substring(lengthTillMilli, lengthTillMilli + 6).toLong
        }.getOrElse(0L)

        AccurateTimestamp(time.getMillis, nanos)
      }
    }.getOrElse(Unknown)

  val Unknown = AccurateTimestamp(0L, 0L)
  /**
   * This is 23, the index just past the millisecond digits of an ISO time.
   */
  val lengthTillMilli = "2015-09-14T23:03:10.591".length
}

case class AccurateTimestamp(millis: Long, nanos: Long) extends Ordered[AccurateTimestamp] {

  /**
   * Ordering delegates to this combined millis/nanos value. Equality still uses only the two
   * case-class fields.
   */
  private val num = new LongLong(millis, nanos)

  override def toString(): String =
    // The time is rendered in UTC with milliseconds, then nanos mod 1000000 padded to six digits.
    // For example, millis at 23:03:10.591 with nanos 234567 gives "…10.591234567Z", and Unknown
    // renders as "1970-01-01T00:00:00.000000000Z".
    f"${new DateTime(millis).toDateTime(DateTimeZone.UTC).toString("yyyy-MM-dd'T'HH:mm:ss.SSS")}${(nanos % 1000000L).toInt}%06dZ"

  override def compare(that: AccurateTimestamp): Int = this.num compare that.num
}
