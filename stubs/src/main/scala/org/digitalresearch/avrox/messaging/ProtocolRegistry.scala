// Stand-in for the avrox library's protocol registry (not served by any registry): the protocols of generated
// Avro protocol interfaces and the handlers that frames of each protocol (found by its MD5) are delivered to.
package org.digitalresearch.avrox.messaging

import java.util.concurrent.ConcurrentHashMap

import org.apache.avro.Protocol
import org.apache.avro.ipc.MD5
import org.apache.avro.ipc.specific.SpecificResponder
import org.apache.avro.specific.SpecificData

trait ProtocolRegistry {
  def protocol(iface: Class[_]): Protocol
  def register[T](iface: Class[T], handler: T): Unit
  def responder(md5: MD5): Option[SpecificResponder]
}

/** A registry within this process. */
class LocalProtocolRegistry extends ProtocolRegistry {
  private val responders = new ConcurrentHashMap[MD5, SpecificResponder]()

  def protocol(iface: Class[_]): Protocol = SpecificData.get().getProtocol(iface)

  def register[T](iface: Class[T], handler: T): Unit = {
    val local = protocol(iface)
    responders.put(new MD5(local.getMD5), new SpecificResponder(local, handler))
  }

  def responder(md5: MD5): Option[SpecificResponder] = Option(responders.get(md5))
}
