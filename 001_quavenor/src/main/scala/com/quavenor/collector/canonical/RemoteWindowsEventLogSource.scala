/*
 * Describes a collector source that reads Windows event log channels from a set of remote hosts,
 * using a domain, user and password, optional rendering, SID, format and message settings, and
 * allow and deny lists. Its validation checks the channel set against count, total-length,
 * per-name and domain-controller rules, pairs each failed condition with its own failure type, and
 * joins the four results with +++ into one ValidationNel.
 */
package com.quavenor.collector.canonical

import com.quavenor.collector.canonical.fields.EventFormat.EventFormat
import com.quavenor.collector.canonical.fields.EventMessage.EventMessage
import com.quavenor.collector.canonical.fields.SidStyle.SidStyle
import com.quavenor.collector.canonical.ValidationDSL._
import com.quavenor.util.validation.ValidationNel

import scala.annotation.meta.field

@ForCollector(collectorClass = classOf[InstalledCollector])
case class RemoteWindowsEventLogSource(override val base : SourceBaseProperties,
                                       domain : String,
                                       remoteHosts : Set[String],
                                       remoteUser : String,
                                       @(Password @field) remotePassword : String,
                                       eventSources : Set[String],
                                       renderMessages: Option[Boolean],
                                       sidStyle:Option[SidStyle],
                                       eventFormat:Option[EventFormat],
                                       eventMessage:Option[EventMessage],
                                       allowlist: List[String] = Nil,
                                       denylist: List[String] = Nil,
                                       isDomainControllerMode: Option[Boolean] = Some(false)) extends Source(base){

  /**
   * Passes null for base, domain, hosts, user, password and channels and None for the options, so
   * allowlist and denylist take Nil and isDomainControllerMode takes Some(false).
   */
  def this() {
    this(null, null, null, null, null, null, None, None, None, None)
  }

  @Excluded
  override protected def validateImpl : ValidationNel[CollectorStoreValidationFailure, Unit] = {
    val numChannels = eventSources.size
    // Because eventSources is a Set, duplicates count once, e.g. "Application" and "System" sum to
    // 17, which must be strictly below the total limit.
    val totalLength = eventSources.foldLeft(0)((sum,channelName) => sum + channelName.length)
    val invalidChannels = eventSources.filterNot{channelName =>
      // A name stays valid only if it matches the whole pattern, is strictly under the single-name
      // limit and has no surrounding whitespace, so " Security" fails.
      WinEventLogSourceConstants.channelPattern.pattern.matcher(channelName).matches() && channelName.length < WinEventLogSourceConstants.singleChannelLengthLimit && channelName.trim == channelName
    }
    var denyListEmptyForDomainControllerMode = true

    // A None mode counts as false, so a denylist is only rejected when the mode is explicitly
    // true.
    if(isDomainControllerMode.getOrElse(false) && !denylist.isEmpty){
      denyListEmptyForDomainControllerMode = false
    }

    var numChannelValid = false
    // Domain controller mode allows zero or one channel, while the normal mode needs at least one,
    // e.g. two channels in domain controller mode yield NoEtwChannels.
    if(isDomainControllerMode.getOrElse(false)){
      if((numChannels == 0) || (numChannels == 1)){
        numChannelValid = true
      }
    }else{
      if(numChannels > 0){
        numChannelValid = true
      }
    }

    (numChannelValid orElse NoEtwChannels()) +++
      ((totalLength < WinEventLogSourceConstants.channelTotalLengthLimit) orElse TooLongEtwChannels(totalLength)) +++
      ((invalidChannels.isEmpty) orElse InvalidEtwChannels(invalidChannels.mkString(","))) +++
      ((denyListEmptyForDomainControllerMode) orElse DenyListNotEmptyForDomainControllerMode())
  }

}
