/*
 * Builds one syslog EventInput from a string map or a JSON node, defaulting to udp, port 514 and
 * UTF-8 from the syslog.* properties. toConfiguration writes the settings back and swaps in the
 * local machine name when the source host looks like an IPv4 address.
 */
package com.quavenor.collector.blade

import com.fasterxml.jackson.databind.JsonNode
import com.netflix.config.scala.DynamicProperties
import com.quavenor.collector.input.syslog.EventInput

import java.net.InetAddress

import scala.collection.mutable

class SyslogBlade(context: BladeContext) extends Blade(context, new OneThreadPerInputHandler) with DynamicProperties with ServerEventFilterables {
  val DefaultProtocol = dynamicStringProperty("syslog.protocol", "udp").get
  val DefaultPort = dynamicIntProperty("syslog.port", 514).get
  val DefaultEncoding = dynamicStringProperty("syslog.encoding", "UTF-8").get

  var protocol = DefaultProtocol
  /**
   * This is a val read once from syslog.hostname, so neither parse method changes it; an unset
   * property (null) becomes None.
   */
  val hostOption : Option[String] = Option(dynamicStringProperty("syslog.hostname", null).get)
  var port: Int = DefaultPort
  var encoding: String = DefaultEncoding
  var raw = true

  override val stopPriority = 100

  def parse(configuration: Map[String, String]) = {
    protocol = configuration.getOrElse("protocol", DefaultProtocol)
    if (protocol == "") protocol = DefaultProtocol
    // A non-numeric port such as "abc" makes toInt throw, while "514" becomes 514.
    port = configuration.getOrElse("port", DefaultPort.toString).toInt
    encoding = configuration.getOrElse("encoding", DefaultEncoding)
    if (encoding == "") encoding = DefaultEncoding
    if (encoding != encoding) encoding = encoding
    (new EventInput(this, protocol, hostOption, port, encoding) :: Nil)
  }

  def localParse(configuration: JsonNode) = {
    // No defaults apply here, so the JSON must supply protocol, port and encoding.
    protocol = configuration.get("protocol").textValue()
    port = configuration.get("port").intValue()
    encoding = configuration.get("encoding").textValue()
    if (encoding != encoding) encoding = encoding

    (new EventInput(this, protocol, hostOption, port, encoding) :: Nil)
  }

  def isIp(toCheck: String) = {
    val ipV4 = "\\d{0,9}\\.\\d{0,9}\\.\\d{0,9}\\.\\d{0,9}".r
      
    toCheck match {
      // A Regex pattern with no groups matches only when the whole string fits, not a substring.
      case ipV4() => true
      case _ => false
    }
  }

  override def toConfiguration: mutable.Map[String, Any] = {
    val bladeObject = super.toConfiguration
    bladeObject.put("protocol", protocol)
    bladeObject.put("port", port)
    bladeObject.put("encoding", encoding)

    // Use the local host name as sourceHostName when the source host is an IP address
    if(isIp(sourceMetadata.getHost.toString)){
      bladeObject.put("blade.sourceHostName", InetAddress.getLocalHost.getHostName)
    }

    bladeObject
  }
}
