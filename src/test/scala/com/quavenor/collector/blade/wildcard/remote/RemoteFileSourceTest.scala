package com.quavenor.collector.blade.wildcard.remote

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.{KeyPair, KeyPairGenerator, PublicKey}
import java.util.{Base64, Collections}
import java.util.concurrent.ConcurrentHashMap

import com.quavenor.collector.health.tracker.model.InstalledCollectorKeyedError
import com.quavenor.interchange.collector.v1.CollectorHealthStatus
import com.quavenor.testkit.CollectorRun
import com.trilead.ssh2.SFTPException
import org.apache.commons.io.FileUtils
import org.apache.sshd.common.NamedFactory
import org.apache.sshd.common.kex.BuiltinDHFactories
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.common.signature.BuiltinSignatures
import org.apache.sshd.server.{ServerBuilder, SshServer}
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, MethodOrderer, Order, Test, TestInstance, TestMethodOrder}

import scala.jdk.CollectionConverters._

/**
 * One collector run with the two remote file sources (SFTP wildcard with a password, tail over SSH with a key) and a
 * wildcard source with a wrong password, all on an SSH server in this JVM that offers only the old algorithms.
 * Remote wildcard sources scan every 30 s and health statuses go out with every fifth heartbeat (about a minute), so
 * the wildcard test runs first and the health test's wait overlaps it. Lines are single-line messages (no multiline
 * idle wait).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(classOf[MethodOrderer.OrderAnnotation])
class RemoteFileSourceTest {
  private val Host = "127.0.0.1"
  private val dir = Files.createTempDirectory("remote-files").toFile
  private val wildcardLog = new File(dir, "wild/app.log")
  private val tailLog = new File(dir, "tail.log")
  private val clientKey = rsa()
  private var sshd: SshServer = _
  private var run: CollectorRun = _
  private val hosts = new ConcurrentHashMap[String, String]() // line -> message host
  private val unhealthy = Collections.synchronizedSet(new java.util.HashSet[(String, Int)]()) // (blade, error)

  private def rsa(): KeyPair = { val g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048); g.generateKeyPair() }

  /** The client key as the PEM (PKCS#1) file the SSH client reads: a 2048-bit key's PKCS#8 form less its 26-byte header. */
  private def keyFile(): File = {
    val f = new File(dir, "id_rsa")
    val der = Base64.getMimeEncoder(64, "\n".getBytes).encodeToString(clientKey.getPrivate.getEncoded.drop(26))
    FileUtils.writeStringToFile(f, s"-----BEGIN RSA PRIVATE KEY-----\n$der\n-----END RSA PRIVATE KEY-----\n", UTF_8)
    f
  }

  @BeforeAll def start(): Unit = {
    FileUtils.writeStringToFile(wildcardLog, "wild 1\n", UTF_8)
    FileUtils.writeStringToFile(new File(dir, "wild/app.txt"), "not matched\n", UTF_8)
    FileUtils.writeStringToFile(tailLog, "tail 1\ntail 2\n", UTF_8)
    sshd = SshServer.setUpDefaultServer()
    sshd.setHost(Host)
    sshd.setPort(0)
    sshd.setKeyPairProvider(KeyPairProvider.wrap(rsa()))
    sshd.setSignatureFactories(List[NamedFactory[org.apache.sshd.common.signature.Signature]](BuiltinSignatures.rsa).asJava)
    sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(true,
      List(BuiltinDHFactories.dhgex, BuiltinDHFactories.dhg14, BuiltinDHFactories.dhg1).asJava, ServerBuilder.DH2KEX))
    sshd.setPasswordAuthenticator((user: String, password: String, _: ServerSession) => user == "collector" && password == "secret")
    sshd.setPublickeyAuthenticator((user: String, key: PublicKey, _: ServerSession) => user == "collector" && key == clientKey.getPublic)
    sshd.setSubsystemFactories(List(new SftpSubsystemFactory).asJava)
    sshd.setCommandFactory(new CommandFactory {
      def createCommand(channel: ChannelSession, command: String) =
        new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel)
    })
    sshd.start()
    def source(kind: String, name: String, more: String) =
      s"""{"sourceType": "$kind", "name": "$name", "remoteHosts": ["$Host"], "remotePort": ${sshd.getPort},
         | "remoteUser": "collector", "multiLineProcessing": false $more}""".stripMargin
    run = new CollectorRun(s"""{"api.version": "v1", "sources": [
      ${source("RemoteFileV2", "wildcard", s""", "pathExpression": "$dir/wild/*.log", "blacklist": [], "authMethod": "password", "remotePassword": "secret"""")},
      ${source("RemoteFile", "tail", s""", "remotePath": "$tailLog", "authMethod": "key", "keyPath": "${keyFile()}"""")},
      ${source("RemoteFileV2", "wrong-password", s""", "pathExpression": "$dir/*.log", "blacklist": [], "authMethod": "password", "remotePassword": "guess"""")}
      ]}""")
    run.standIn.onMessage = (m, line) => hosts.put(line, String.valueOf(m.getHost))
    run.standIn.onHealthStatus = (status: CollectorHealthStatus) => for (blade <- status.getHealthStatusForBlades.asScala;
      s <- blade.getBladeStatuses.asScala if !s.getIsHealthy) unhealthy.add(blade.getBladeName.toString -> s.getIdentifier.getError)
    run.start()
  }

  @AfterAll def stop(): Unit = {
    Option(run).foreach(_.close())
    Option(sshd).foreach(_.stop(true))
    FileUtils.deleteQuietly(dir)
  }

  private def sendsLinesThenAppended(first: Seq[String], appended: String, file: File): Unit = {
    run.await(s"$first", 90000)(l => first.forall(l.contains))
    FileUtils.writeStringToFile(file, appended + "\n", UTF_8, true)
    val lines = run.await(appended, 90000)(_.contains(appended))
    (first :+ appended).foreach { l => assertEquals(1, lines.count(_ == l), l); assertEquals(Host, hosts.get(l), l) }
  }

  @Test @Order(1) def wildcardSourceReadsMatchingFilesOverSftp(): Unit = {
    sendsLinesThenAppended(Seq("wild 1"), "wild 2", wildcardLog)
    assertFalse(run.lines.contains("not matched"))
  }

  @Test @Order(2) def tailSourceTailsTheRemoteFile(): Unit =
    sendsLinesThenAppended(Seq("tail 1", "tail 2"), "tail 3", tailLog)

  @Test @Order(3) def aWrongPasswordReportsTheRemoteConnectionError(): Unit = {
    run.awaitThat("an unhealthy blade reported", 120000)(!unhealthy.isEmpty)
    assertEquals(Set("wrong-password" -> InstalledCollectorKeyedError.RemoteConnectionError.id), unhealthy.asScala.toSet)
  }

  @Test @Order(4) def aMissingRemoteFileLeavesTheOpenFileReadable(): Unit = {
    val client = new SftpClient(SshConnectionConfig(Host, sshd.getPort, "collector", Some("secret")))
    try {
      val file = client.getRandomAccessFile(client.openFileRO(tailLog.getPath))
      assertThrows(classOf[SFTPException], () => client.stat(s"$dir/missing.log"))
      val buffer = new Array[Byte](6)
      assertEquals(6, file.read(buffer))
      assertEquals("tail 1", new String(buffer, UTF_8))
    } finally client.close()
  }
}
