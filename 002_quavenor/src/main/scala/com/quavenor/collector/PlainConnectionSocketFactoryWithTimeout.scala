/*
 * Adapts Apache HttpClient's plain socket factory so a socket with no read timeout takes the
 * connect timeout as its read timeout, logs both values, then lets the parent factory connect it.
 */
package com.quavenor.collector

import java.io.IOException
import java.net.{InetSocketAddress, Socket}

import com.quavenor.util.log.Logging
import org.apache.http.HttpHost
import org.apache.http.conn.socket.PlainConnectionSocketFactory
import org.apache.http.protocol.HttpContext

object PlainConnectionSocketFactoryWithTimeout extends PlainConnectionSocketFactory with Logging {

  @throws(classOf[IOException])
  override def connectSocket(connectTimeout: Int, socket: Socket, host: HttpHost,
                             remoteAddress: InetSocketAddress, localAddress: InetSocketAddress,
                             context: HttpContext): Socket = {
    // A socket passed in by the caller is reused; only a null one makes the parent create a fresh
    // socket.
    val sock = if (socket ne null) socket else super.createSocket(context)
    // Without a socket timeout of its own, the socket reuses the connect timeout.
    if (connectTimeout > 0 && sock.getSoTimeout == 0) {
      // For example, connectTimeout 5000 with getSoTimeout 0 makes reads wait at most 5000 ms; a
      // connect timeout of zero or below leaves reads unlimited.
      sock.setSoTimeout(connectTimeout)
    }
    debug(s"Connecting socket with connectTimeout = $connectTimeout, socketTimeout = ${sock.getSoTimeout}")
    // The parent does the actual connect, and any IOException from it propagates to the caller.
    super.connectSocket(connectTimeout, sock, host, remoteAddress, localAddress, context)
  }
}
