package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.fields.EventFormat.EventFormat
import com.quavenor.collector.canonical.fields.EventMessage.EventMessage
import com.quavenor.collector.canonical.fields.SidStyle.SidStyle
import scala.annotation.meta.field
import ValidationDSL._
import WinEventLogSourceConstants._

@ForCollector(classOf[InstalledCollector])
case class LocalWindowsEventLogSource(override val base: SourceBaseProperties,
                                      eventSources: Set[String],
                                      renderMessages: Option[Boolean],
                                      sidStyle: Option[SidStyle],
                                      eventFormat: Option[EventFormat],
                                      eventMessage: Option[EventMessage],
                                      allowlist: List[String] = List(),
                                      denylist: List[String] = List())
  extends Source(base) {
  def this() = this(null, null, None, None, None, None)

  @Excluded
  override def hostName: Option[String] = None

  @Excluded
  override protected def validateImpl = {
    val numChannels = eventSources.size
    val nonEmptyChannels = eventSources.count(_.nonEmpty)
    val totalLength = eventSources.foldLeft(0)(_ + _.length)
    // A channel is invalid if it has forbidden characters, is too long or has surrounding whitespace
    val invalidChannels = eventSources.filterNot {
      channelName =>
        channelPattern.pattern.matcher(channelName).matches() &&
        channelName.length < singleChannelLengthLimit &&
        channelName.trim == channelName
    }

    (numChannels > 0).orElse {
      NoEtwChannels()
    } +++
    (totalLength < channelTotalLengthLimit).orElse {
      TooLongEtwChannels(totalLength)
    } +++
    (invalidChannels.isEmpty).orElse {
      InvalidEtwChannels(invalidChannels.mkString(","))
    } +++
    (nonEmptyChannels != 0).orElse {
      EmptyEtwChannels()
    }
  }

  @(Internal @field) def includeAll(): Boolean = false
}

object WinEventLogSourceConstants {
  val channelTotalLengthLimit = 68000
  private val illegalChars = """\>\<&"\|\\:`\?\*"""
  private val chars31orBelow = "\\x00-\\x1F"
  val channelPattern = s"""^[^$illegalChars$chars31orBelow]+$$""".r
  val singleChannelLengthLimit = 255
}
