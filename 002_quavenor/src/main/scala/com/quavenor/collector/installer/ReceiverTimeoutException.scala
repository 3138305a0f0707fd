/*
 * Thrown when no registration result file appears before the deadline.
 */
package com.quavenor.collector.installer

class ReceiverTimeoutException extends Exception
