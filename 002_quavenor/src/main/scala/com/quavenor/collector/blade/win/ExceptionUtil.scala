/*
 * Appends error details from DCOM automation exceptions and RPC fault exceptions to a log message.
 * addInnerDetail runs the exception and then its direct cause through getExceptionDetails, which
 * picks a formatter by type. Each formatter adds a "\r\nInnerException:" line, and any other type
 * leaves the message unchanged.
 */
package com.quavenor.collector.blade.win

import org.jinterop.dcom.impls.automation.JIAutomationException
import rpc.FaultException

object ExceptionUtil {

  case class InnerDetails(description: String, source: String, helpFile: String, errorCode: Int)

  /**
   * Returns None when the exception carries no info; null strings inside it become empty.
   */
  def getInnerDetails(exception: JIAutomationException): Option[InnerDetails] = {
    Option(exception.getExcepInfo()).map(innerException => {
      InnerDetails(description = getStringOrEmpty(innerException.getExcepDesc),
        source = getStringOrEmpty(innerException.getExcepSource),
        helpFile = getStringOrEmpty(innerException.getHelpFilePath),
        errorCode = innerException.getErrorCode)
    })
  }

  def addInnerDetail(msg: String, ex: Exception): String = {
    var resultMsg: String = getExceptionDetails(msg, ex)
    // Only one level of cause is examined, so the exception and its cause can each append a line.
    if (ex.getCause != null) {
      resultMsg = getExceptionDetails(resultMsg, ex.getCause)
    }
    resultMsg
  }

  private def getExceptionDetails(msg: String, ex: Throwable): String = {
    ex match {
      case e: JIAutomationException =>
        getJIAutomationExceptionDetails(msg, e)
      case e: FaultException =>
        getRpcFaultExceptionDetails(msg, e)
      case _ =>
        msg
    }
  }

  private def getJIAutomationExceptionDetails(msg: String, ex: JIAutomationException): String = {
    var resultMsg = msg
    // A line is added only when the description is non-empty; the error code prints as 16
    // uppercase hex digits.
    getInnerDetails(ex).filter(_.description.nonEmpty).
      collect { case details: InnerDetails =>
        resultMsg = msg +
          "\r\nInnerException: %s [%016X] (%s) %s".format(
            details.description, details.errorCode, details.source, details.helpFile
          )
      }
    resultMsg
  }

  private def getRpcFaultExceptionDetails(msg: String, ex: FaultException): String = {
    // The status is zero-padded to 8 lowercase hex digits.
    val errorCode = f"${ex.status}%08x"
    msg +
      "\r\nInnerException: [" + errorCode + "]"
  }

  private def getStringOrEmpty(s: String) = if (s != null) {
    stripExtraChars(s)
  } else {
    ""
  }

  private def stripExtraChars(s: String): String = {
    // Removes at most one of each suffix, in this order, so "Access denied [" becomes "Access
    // denied".
    s.stripSuffix(" ").stripSuffix("]").stripSuffix("[").stripSuffix(" ")
  }
}
