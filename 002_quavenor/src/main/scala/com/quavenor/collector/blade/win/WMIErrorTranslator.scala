package com.quavenor.collector.blade.win

import org.jinterop.dcom.impls.automation.JIAutomationException

/**
 * This ugliness is to try to consolidate all the possible error codes
 * that might be constructed as output by the nicely opaque JInterop
 * library's exception:
 *
 *  org.jinterop.dcom.impls.automation.JIAutomationException:
 *    0x8004100e [0x80041017] [0x800704b8]
 *
 * For a full list of codes to put in here, see:
 *
 *   http://msdn.microsoft.com/en-us/library/aa394559%28v=vs.85%29.aspx
 *
 */
object WMIErrorTranslator {

  /**
   * The score is evaluated by just finding which error code range an
   * error falls within the confines of. There are four possible
   * families of results.
   *
   * + 0x8004: DCOM Errors (https://msdn.microsoft.com/en-us/library/windows/desktop/ms694604(v=vs.85).aspx)
   * + 0x8007: OS Errors   (https://msdn.microsoft.com/en-us/library/windows/desktop/ms681388(v=vs.85).aspx)
   * + 0x8005: ADSI Errors (https://msdn.microsoft.com/en-us/library/windows/desktop/aa772098(v=vs.85).aspx)
   * + 0x8004: WMI Errors  (https://msdn.microsoft.com/en-us/library/aa394559(v=vs.85).aspx)
   *
   * Since these ranges appear to be mutually exclusive we are using a match
   * process.
   */
  abstract class WMIException(errorCode: Option[Int], root: JIAutomationException) extends Exception(root)
  case class WMISpecificException(errorCode: Int, root: JIAutomationException) extends WMIException(Some(errorCode), root)
  case class OSException(errorCode: Int, root: JIAutomationException) extends WMIException(Some(errorCode), root)
  case class DCOMException(errorCode: Int, root: JIAutomationException) extends WMIException(Some(errorCode), root)
  case class ADSIException(errorCode: Int, root: JIAutomationException) extends WMIException(Some(errorCode), root)
  case class UnknownCauseException(errorCode: Option[Int], root: JIAutomationException)
    extends WMIException(errorCode, root)

  /**
   * Compares strings lexicographically, so each bound acts as a hex prefix: "800704b8" is at or
   * above "8007" and below "8008".
   */
  private def between(check: String, a: String, b: String): Boolean = {
    check >= a && check < b
  }

  private def isWMIError(check: String): Boolean = between(check, "800410", "800441")

  private def isOSError(check: String): Boolean = between(check, "8007", "8008")

  /**
   * Only codes starting with 80040 match; "8004100e" sorts above "80041" and falls to the WMI
   * range.
   */
  private def isDCOMError(check: String): Boolean = between(check, "80040", "80041")

  private def isADSIError(check: String): Boolean = between(check, "80005", "80006")

  /**
   * Gives UnknownCauseException without a code when no inner details are found, and with the code
   * when no range matches.
   */
  def toWMIException(exception: JIAutomationException): WMIException = {
    val innerCauseOpt = ExceptionUtil.getInnerDetails(exception)
    innerCauseOpt.map { innerCause =>
      val code = innerCause.errorCode
      // %x prints an Int's two's-complement bits, so the negative Int 0x8004100e becomes
      // "8004100e", the unsigned form the ranges expect.
      val code_s = "%x".format(code)
      code_s match {
        case check if isWMIError(check) => WMISpecificException(code, exception)
        case check if isOSError(check) => OSException(code, exception)
        case check if isDCOMError(check) => DCOMException(code, exception)
        case check if isADSIError(check) => ADSIException(code, exception)
        case _ => UnknownCauseException(Some(code), exception)
      }
    }.getOrElse(UnknownCauseException(None, exception))
  }
}
