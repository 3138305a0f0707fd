/*
 * Unchecked exceptions for an offline collector or transmitter shutdown.
 */
package com.quavenor.collector.state

class OfflineException(message: String) extends RuntimeException(message)

class TransmitterShutdownException extends OfflineException("transmitter is being shutdown....")
