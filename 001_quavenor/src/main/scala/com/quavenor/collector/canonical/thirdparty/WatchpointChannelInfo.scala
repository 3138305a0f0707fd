/*
 * The marker trait for the details that identify a watchpoint channel.
 */
package com.quavenor.collector.canonical.thirdparty

trait WatchpointChannelInfo
