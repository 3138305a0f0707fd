/*
 * Builds a TLS SSLContext that checks server certificates against a trust store read from the
 * local Java installation, or from a BCFKS file, with optional revocation checking. createContext
 * loads the trust store lazily once and wraps it in PKIX parameters through
 * buildTrustManagerParameters. It then initialises the context with default key managers. When the
 * ocsp.enable system property is "true", first use of the object turns on CRL distribution point
 * and OCSP checking for the whole JVM.
 */
package com.quavenor.collector.util.http

import com.quavenor.util.security.JceProviders
import java.io.{FileInputStream, File}
import java.security.cert.{PKIXBuilderParameters, X509CertSelector}
import java.security.{Security, KeyStore}
import javax.net.ssl.{CertPathTrustManagerParameters, KeyManagerFactory, SSLContext}
import scala.util.Try

object SecureSSLContextFactory {
  /**
   * Only the exact string "true" turns this on, so "TRUE" or "yes" leaves revocation off.
   */
  lazy val enableRevocation = System.getProperty("ocsp.enable", "false") == "true"

  // This runs when the object is first touched, so the global switches are set before any context
  // is built.
  if (enableRevocation) {
    System.setProperty("com.sun.security.enableCRLDP", "true")
    Security.setProperty("ocsp.enable", "true")
  }

  /**
   * The argument sets only this context's PKIX revocation flag; the JVM-wide CRL and OCSP switches
   * follow the system property alone.
   */
  def createContext(revocation: Boolean = enableRevocation): SSLContext = {
    // The property is set only when absent, so a value given on the command line is kept.
    if (System.getProperty("jsse.enableSNIExtension") == null) {
      System.setProperty("jsse.enableSNIExtension", "false")
    }

    val tmfactory = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm())
    tmfactory.init(buildTrustManagerParameters(systemTrustStore, revocation))

    val trustManagers = tmfactory.getTrustManagers
    require(trustManagers != null, "Cannot create trust manager!")
    require(trustManagers.length == 1, s"Expected 1 trust manager, but got ${trustManagers.length}!")

    val kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    kmfactory.init(null, null)

    // TLSv1.2 is tried first, and a generic "TLS" context is used if the provider lacks it.
    val context = Try {
      SSLContext.getInstance("TLSv1.2")
    }.orElse {
      Try(SSLContext.getInstance("TLS"))
    }.getOrElse {
      // Fall back to the platform's default context.
      SSLContext.getDefault
    }

    context.init(kmfactory.getKeyManagers(), trustManagers, null)
    context
  }

  /**
   * An empty X509CertSelector puts no constraint on the target certificate, so any chain anchored
   * in the trust store can be built.
   */
  private def buildTrustManagerParameters(trustStore: KeyStore, revocationEnabled: Boolean) = {
    val certSelect = new X509CertSelector()
    val pkixParameters = new PKIXBuilderParameters(trustStore, certSelect)
    pkixParameters.setRevocationEnabled(revocationEnabled)
    new CertPathTrustManagerParameters(pkixParameters)
  }

  private lazy val systemTrustStore = {
    val javaHome = new File(System.getProperty("java.home"))

    val trustStoreFile =
      // With a BCFKS keystore type the collector's installed file is used; otherwise jssecacerts
      // under java.home wins over cacerts when present.
      if (Security.getProperty("keystore.type") == "BCFKS") {
        new File(JceProviders.InstalledCollectorBcfkscacertsPath)
      } else {
        val file = new File(javaHome, "lib/security/jssecacerts");
        if (!file.exists()) {
          new File(javaHome, "lib/security/cacerts")
        } else {
          file
        }
      }

    // A failed check throws IllegalArgumentException out of the lazy initialiser, so the next
    // access tries again.
    require(trustStoreFile.exists(), s"Could not find ${trustStoreFile.getAbsolutePath}")
    require(trustStoreFile.canRead(), s"Could not read ${trustStoreFile.getAbsolutePath}")
    require(trustStoreFile.isFile(), s"${trustStoreFile.getAbsolutePath} is a directory, not a file")

    val trustStore = KeyStore.getInstance(KeyStore.getDefaultType())
    val in = new FileInputStream(trustStoreFile)
    try {
      trustStore.load(in, "changeit".toCharArray())
    } finally {
      in.close()
    }
    trustStore
  }
}
