package com.quavenor.util.audit

/** The consumer type of an audit store whose records have one consumer only: SingleConsumer. */
sealed trait SingleVal

case object SingleConsumer extends SingleVal
