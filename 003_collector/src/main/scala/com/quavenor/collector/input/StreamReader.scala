/*
 * Picks one reader implementation for an input stream from a context of flags and charset, then
 * hands reading, readiness checks and closing to it. ensureReader must run before read or
 * releaseReader, because both call the reader field without a null check. ready is the one call
 * that allows an unset reader, and it returns false in that case. StreamReader is the contract
 * that each chosen reader fulfils.
 */
package com.quavenor.collector.input

import java.io.InputStream
import com.quavenor.collector.canonical.Source
import com.quavenor.util.log.Logging

//Contains the logic related to the Input Stream multiple reading strategies
class StreamReaderStrategy(strategyContext : StrategyContext) extends Logging {

  /**
   * Stays null until ensureReader assigns it.
   */
  private var streamReader : StreamReader = null

  def ensureReader {
    // Character decoding is used only when it is enabled and the charset differs from the default;
    // otherwise a byte reader is chosen, with the empty-line flag selecting the CR variant.
    if (strategyContext.unicodeDecodingStrategyEnabled &&
        strategyContext.decodingCharset != Source.DefaultCharsetName) {
      debug("using CharStreamReaderStrategy")
      streamReader = new CharStreamReader(strategyContext.inputStream, strategyContext.decodingCharset, strategyContext.strategyParameters)
    }else if(strategyContext.strategyParameters.returnEmptyLineEnabled) {
      debug("using ByteStreamReaderWithEmptyLine")
      streamReader = new ByteStreamReaderWithCR(strategyContext.inputStream, strategyContext.decodingCharset, strategyContext.strategyParameters)
    } else {
      debug("using ByteStreamReaderStrategy")
      streamReader = new ByteStreamReader(strategyContext.inputStream, strategyContext.decodingCharset, strategyContext.strategyParameters)
    }
  }

  def read = streamReader.read()

  /**
   * Returns false rather than failing when ensureReader has not run yet.
   */
  def ready = streamReader != null && streamReader.ready()

  def releaseReader {
    streamReader.close()
  }

}

//Encapsulates the general reading parameters
case class StrategyParameters(MaxLineSize: Int, lineSeparationEnabled: Boolean, EofMaxTries: Int, EofSleepTime: Int,
                              EofCheckHelper: () => Boolean, returnEmptyLineEnabled: Boolean)

//Encapsulates the variable parts, to make the reading methods choice easier
case class StrategyContext( inputStream : InputStream, unicodeDecodingStrategyEnabled: Boolean, decodingCharset : String, strategyParameters: StrategyParameters)

abstract class StreamReader extends Logging {
  def read() : ReadResult
  def ready() : Boolean
  def close()
}
