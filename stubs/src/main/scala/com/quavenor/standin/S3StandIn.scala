// Stand-in for an S3-compatible object store, for local runs and tests: an HTTPS server on 127.0.0.1 (self-signed
// key made with the JDK's keytool) that takes the object uploads the AWS SDK sends (PUT /bucket/key, path style),
// checks the access key id and session token they are signed with, and keeps the objects in memory.
package com.quavenor.standin

import java.io.{File, FileInputStream}
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.{KeyStore, MessageDigest}
import java.util.concurrent.{ConcurrentHashMap, Executors}
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import com.quavenor.util.log.Logging
import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsServer}
import org.apache.commons.io.{FileUtils, IOUtils}

import scala.sys.process._

/** Serves on `port` (0: any free port); uploads signed with another access key id or session token get 403.
  * `objects` (by "bucket/key") may be an earlier instance's, so a restart on the same port keeps them. */
class S3StandIn(port: Int, accessKeyId: String, sessionToken: String,
                val objects: ConcurrentHashMap[String, Array[Byte]] = new ConcurrentHashMap()) extends Logging {
  private val Password = "standin"
  private val dir = Files.createTempDirectory("s3-standin").toFile
  private val keyStore = new File(dir, "key.p12")
  Seq(new File(System.getProperty("java.home"), "bin/keytool").getPath, "-genkeypair", "-keyalg", "RSA", "-alias", "s3",
    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
    "-keystore", keyStore.getPath, "-storepass", Password, "-keypass", Password).!!(ProcessLogger(_ => ()))
  private val server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  private val executor = Executors.newCachedThreadPool()

  server.setHttpsConfigurator(new HttpsConfigurator(sslContext))
  server.setExecutor(executor)
  server.createContext("/", (ex: HttpExchange) => try handle(ex) finally ex.close())

  private def sslContext: SSLContext = {
    val ks = KeyStore.getInstance("PKCS12")
    val in = new FileInputStream(keyStore)
    try ks.load(in, Password.toCharArray) finally in.close()
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(ks, Password.toCharArray)
    val context = SSLContext.getInstance("TLS")
    context.init(kmf.getKeyManagers, null, null)
    context
  }

  def start(): S3StandIn = { server.start(); info(s"S3 stand-in listening on https://127.0.0.1:$getPort"); this }

  def stop(): Unit = { server.stop(0); executor.shutdownNow(); FileUtils.deleteQuietly(dir) }

  def getPort: Int = server.getAddress.getPort

  /** A region file for the SDK's `com.amazonaws.regions.RegionUtils.fileOverride` property: `region`'s S3 is here. */
  def writeRegionFile(file: File, region: String): Unit = FileUtils.writeStringToFile(file,
    s"<XmlFile><Regions><Region><Name>$region</Name><Endpoint><ServiceName>s3</ServiceName><Http>false</Http>" +
      s"<Https>true</Https><Hostname>127.0.0.1:$getPort</Hostname></Endpoint></Region></Regions></XmlFile>", UTF_8)

  private def handle(ex: HttpExchange): Unit = {
    val headers = ex.getRequestHeaders
    val signedBy = Option(headers.getFirst("Authorization")).exists(_.contains(s"Credential=$accessKeyId/"))
    val body = IOUtils.toByteArray(ex.getRequestBody)
    if (!signedBy || headers.getFirst("x-amz-security-token") != sessionToken) {
      val error = "<Error><Code>InvalidAccessKeyId</Code><Message>Unknown key or token</Message></Error>".getBytes(UTF_8)
      ex.sendResponseHeaders(403, error.length)
      ex.getResponseBody.write(error)
    } else if (ex.getRequestMethod == "PUT") {
      objects.put(ex.getRequestURI.getPath.stripPrefix("/"), body)
      val md5 = MessageDigest.getInstance("MD5").digest(body).map("%02x".format(_)).mkString
      ex.getResponseHeaders.set("ETag", "\"" + md5 + "\"")
      ex.sendResponseHeaders(200, -1)
    } else ex.sendResponseHeaders(405, -1)
  }
}

object S3StandIn {
  /** Arguments: port, access key id, session token, the region file to write, optionally the region. */
  def main(args: Array[String]): Unit = {
    if (args.length < 4) {
      System.err.println("usage: S3StandIn <port> <access key id> <session token> <region file> [region, us-west-2]")
      sys.exit(2)
    }
    val standIn = new S3StandIn(args(0).toInt, args(1), args(2)).start()
    standIn.writeRegionFile(new File(args(3)), args.lift(4).getOrElse("us-west-2"))
    sys.addShutdownHook(standIn.stop())
    println(s"S3 stand-in at https://127.0.0.1:${standIn.getPort}; the collector's JVM options: " +
      s"-Dcom.amazonaws.regions.RegionUtils.fileOverride=${args(3)} -Dcom.amazonaws.sdk.disableCertChecking=true")
  }
}
