/*
 * Holds one batch of wrapped collector messages as an ordered list.
 */
package com.quavenor.collector.input

case class MessageGroup(messages: List[CollectorMessageWrapper])
